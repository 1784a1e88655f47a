/*
 * Checks that every expected label appears at the start of some text collected after launch().
 */
package com.solnerio.client

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndShowsItsScreen() {
        val texts = launch().texts()
        listOf("System printing", "Batch destination", "Print queue", "Print All").forEach {
            // Matching on prefixes lets a label pass when more text follows it, and a failure
            // message lists all collected texts.
            assertTrue("$it in $texts", texts.any { text -> text.startsWith(it) })
        }
    }
}
