/*
 * Builds the system open-multiple-documents intent with the caller's MIME types and adds
 * EXTRA_LOCAL_ONLY, so the picker offers only documents already on the device.
 */
package com.solnerio.client.ui

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Picks several documents of the given MIME types, offering only those stored on the device.
 */
class LocalDocuments : ActivityResultContracts.OpenMultipleDocuments() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
}
