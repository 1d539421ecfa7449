/*
 * Strips known tracking query parameters from links, matching names case-insensitively against a
 * set that start reads once from an asset. anzahlTracking counts such parameters and sauber
 * removes them. Until start runs the set is empty, so nothing matches.
 */
package com.calmelin.nemo

import android.content.Context
import android.net.Uri

// Teilen: bereinigt Links von bekannten Tracking-Parametern.

object Teilen {
    private var parameter: Set<String> = emptySet()

    fun start(context: Context) {
        // Blank lines and lines starting with "//" are skipped, and duplicates collapse into one
        // set entry.
        parameter = context.assets.open("teilen/tracking-parameter.txt")
            .bufferedReader(Charsets.UTF_8).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("//") }
            .map { it.lowercase() }
            .toSet()
    }

    fun anzahlTracking(url: String): Int {
        val namen = Uri.parse(url).queryParameterNames
        if (namen.isEmpty()) return 0
        return namen.count { it.lowercase() in parameter }
    }

    fun sauber(url: String): String {
        val uri = Uri.parse(url)
        if (uri.queryParameterNames.isEmpty()) return url
        val aufbau = uri.buildUpon().clearQuery()
        val alt = uri.encodedQuery ?: return url
        // The raw encoded query is split so that kept pairs retain their original encoding and
        // order. For example, "a=1&utm_source=x" becomes "a=1" if the asset lists utm_source.
        val bleiben = alt.split("&").filter { teil ->
            val name = Uri.decode(teil.substringBefore("=")).lowercase()
            name !in parameter
        }
        // If every pair was removed, the link is rebuilt with no query at all.
        val neu = if (bleiben.isEmpty()) aufbau.build()
        else aufbau.encodedQuery(bleiben.joinToString("&")).build()
        return neu.toString()
    }
}
