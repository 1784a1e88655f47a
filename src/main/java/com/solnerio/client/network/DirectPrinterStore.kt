/*
 * Stores the Direct LAN printer list as one JSON array string in a private SharedPreferences file,
 * working on the IO dispatcher. save replaces the whole list, and load reads it back with the same
 * keys, so both must change together.
 */
package com.solnerio.client.network

import android.content.Context
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class DirectPrinterStore(context: Context) {
    private val preferences = context.getSharedPreferences("direct_printers", Context.MODE_PRIVATE)

    suspend fun load(): List<PrinterTarget.DirectLanPrinter> = withContext(Dispatchers.IO) {
        // With nothing stored, load returns an empty list; a malformed string makes JSONArray
        // throw JSONException.
        val array = JSONArray(preferences.getString("printers", "[]") ?: "[]")
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                // A missing key or an unknown format name throws rather than being skipped, so one
                // bad entry fails the whole load.
                val item = array.getJSONObject(index)
                add(
                    PrinterTarget.DirectLanPrinter(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        ipAddress = item.getString("ip"),
                        port = item.getInt("port"),
                        formatMode = RawFormat.valueOf(item.getString("format")),
                    ),
                )
            }
        }
    }

    suspend fun save(printers: List<PrinterTarget.DirectLanPrinter>) {
        withContext(Dispatchers.IO) {
            val array = JSONArray()
            for (printer in printers) {
                array.put(
                    JSONObject()
                        .put("id", printer.id)
                        .put("name", printer.name)
                        .put("ip", printer.ipAddress)
                        .put("port", printer.port)
                        .put("format", printer.formatMode.name),
                )
            }
            // commit writes synchronously and returns whether it succeeded, which is what lets a
            // failed write surface as IOException.
            val saved = preferences.edit().putString("printers", array.toString()).commit()
            if (!saved) {
                throw IOException("Could not save the Direct LAN printer list.")
            }
        }
    }
}
