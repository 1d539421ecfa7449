package com.calmelin.nemo

import android.net.Uri

/**
 * Rohe Adresszeilen-Eingabe in Adresse oder Suchbegriff übersetzen.
 *
 * Vollständige URLs mit http:// oder https:// bleiben, wie sie sind.
 * Sonst wird nur die Bauform geprüft: localhost und IPv4 bekommen
 * http://, hostartige Eingaben https://, alles andere bleibt
 * Suchbegriff.
 */
object Adresse {

    sealed class Eingabe {
        data class Adresse(val url: String) : Eingabe()
        data class Suche(val text: String) : Eingabe()
    }

    fun erkenne(roh: String): Eingabe? {
        val text = roh.trim()
        if (text.isEmpty()) return null
        if (text.any { it.isWhitespace() }) return Eingabe.Suche(text)
        val kleinschreibung = text.lowercase()
        // Vollständige URL: nur ein Host muss vorhanden sein.
        if (kleinschreibung.startsWith("http://") || kleinschreibung.startsWith("https://")) {
            return if (hatHost(text)) Eingabe.Adresse(text) else Eingabe.Suche(text)
        }
        // Bauform des Host-Teils prüfen.
        val host = kleinschreibung.split(*charArrayOf()).first()
            .split(*charArrayOf()).first()
        val eineIPv4 = host == "localhost" || istIPv4(host)
        if (!eineIPv4) {
            val teile = host.split(*charArrayOf())
            // Mindestens zwei Teile, keiner leer, der letzte aus mindestens zwei Buchstaben.
            val urlhaft = teile.size >= 2 && teile.all { it.isNotEmpty() }
                && teile.last().length >= 2 && teile.last().all(Char::isLetter)
                && host.all { it.isLetterOrDigit() || it == '.' || it == '-' }
            if (!urlhaft) return Eingabe.Suche(text)
        }
        // Schema ergänzen: http für localhost und IPv4, sonst https.
        val mit = if (eineIPv4) "http://$text" else "https://$text"
        return mache(mit) ?: Eingabe.Suche(text)
    }

    private fun hatHost(s: String): Boolean =
        !Uri.parse(s).host.isNullOrEmpty()

    private fun mache(s: String): Eingabe? =
        if (hatHost(s)) Eingabe.Adresse(s) else null

    private fun istIPv4(s: String): Boolean {
        val teile = s.split(*charArrayOf())
        if (teile.size != 4) return false
        return teile.all { seg ->
            seg.isNotEmpty() && seg.length <= 3
                && seg.all { it in '0'..'9' }
                && seg.toInt() <= 255
        }
    }
}
