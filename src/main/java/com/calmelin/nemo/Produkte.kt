/*
 * Looks up a product name for a barcode through the Open Food Facts API on one background thread
 * and hands the result to a callback on the main thread. The request asks only for the brand and
 * product name fields, and the result joins whichever of them are non-empty.
 */
package com.calmelin.nemo

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Produkt-Lookup über den Barcode (Open Food Facts).
 */
object Produkte {

    private val arbeiter = Executors.newSingleThreadExecutor()
    private val haupt = Handler(Looper.getMainLooper())

    /** Produktname (Marke + Bezeichnung) oder null. Immer auf dem Hauptthread. */
    fun name(code: String, fertig: (String?) -> Unit) {
        arbeiter.execute {
            var ergebnis: String? = null
            try {
                val link = "https://world.openfoodfacts.org/api/v2/product/$code.json" +
                    "?fields=product_name,brands"
                // Each connection gets six-second connect and read timeouts.
                with(URL(link).openConnection() as HttpURLConnection) {
                    connectTimeout = 6000; readTimeout = 6000
                    setRequestProperty("User-Agent", "Nemo/1.0 (app.example)")
                    try {
                        // inputStream throws for HTTP error responses, such as an unknown code,
                        // which leaves the result null.
                        val text = inputStream.readBytes().toString(Charsets.UTF_8)
                        val produkt = JSONObject(text).optJSONObject("product")
                        val marke  = produkt?.optString("brands")?.trim().orEmpty()
                        val bezeichnung = produkt?.optString("product_name")?.trim().orEmpty()
                        ergebnis = listOf(marke, bezeichnung)
                            .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
                    } finally { disconnect() }
                }
            } catch (_: Exception) {}  // bei Fehlern bleibt das Ergebnis null
            // Posted after success and failure alike, so fertig is called exactly once per lookup.
            haupt.post { fertig(ergebnis) }
        }
    }
}
