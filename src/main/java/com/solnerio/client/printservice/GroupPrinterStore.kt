/*
 * Persists the group selection as JSON and the last dispatch message in a private preferences
 * file, and adds name-matching helpers for PC agent printers.
 */
package com.solnerio.client.printservice

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.solnerio.client.model.PrinterTarget

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupPrinterStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("system_print_group", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A missing key yields an empty GroupSelection.
     */
    suspend fun load(): GroupSelection = withContext(Dispatchers.IO) {
        preferences.getString("targets", null)
            ?.let { gson.fromJson(it, GroupSelection::class.java) }
            ?: GroupSelection()
    }

    suspend fun save(selection: GroupSelection) = withContext(Dispatchers.IO) {
        // commit() writes synchronously, so a failed write reaches the caller as an IOException.
        if (!preferences.edit().putString("targets", gson.toJson(selection)).commit()) {
            throw IOException("Could not save the system print group.")
        }
    }

    suspend fun lastResult(): String? = withContext(Dispatchers.IO) {
        preferences.getString("last_result", null)
    }

    /**
     * Not suspending: apply() queues the write, so transition can call this on the main thread.
     */
    fun recordResult(message: String) {
        preferences.edit().putString("last_result", message).apply()
    }
}

/**
 * Both the PC name and the printer name compare ignoring case.
 */
fun PrinterTarget.PcAgentPrinter.samePrinter(other: PrinterTarget.PcAgentPrinter): Boolean =
    pcName.equals(other.pcName, true) && printerName.equals(other.printerName, true)

/**
 * Matches one fixed printer name exactly, or followed by a suffix starting " (", ignoring case.
 */
fun PrinterTarget.PcAgentPrinter.requiresSaveAsDialog(): Boolean =
    printerName.equals("Microsoft Print to PDF", true) ||
        printerName.startsWith("Microsoft Print to PDF (", true)
