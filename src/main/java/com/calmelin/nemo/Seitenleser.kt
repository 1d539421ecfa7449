package com.calmelin.nemo

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Seitenleser
 *
 * Lädt eine Seite, gibt ihren lesbaren Text zurück und bildet
 * Fingerabdrücke von Seitenständen.
 */
object Seitenleser {
    private const val ZEITLIMIT_MS = 20_000
    /**
     * Order matters. Script, style, noscript and comment blocks must go with their contents before
     * the generic tag pattern, or their inner text would remain.
     */
    private val schmutz = listOf(
        "(?is)<script[^>]*>.*?</script>",
        "(?is)<style[^>]*>.*?</style>",
        "(?is)<noscript[^>]*>.*?</noscript>",
        "(?s)<!--.*?-->",
        "<[^>]+>"
    )
    private val entitaeten = listOf(
        "&nbsp;" to " ", "&quot;" to "\"",
        "&#39;" to "'", "&lt;" to "<", "&gt;" to ">", "&amp;" to "&"
    )

    /** Inhalt der Seite als Text, oder null, wo sie sich nicht aufrufen ließ. */
    fun lade(adresse: String): String? {
        return try {
            val verbindung = URL(adresse).openConnection() as HttpURLConnection
            verbindung.apply {
                connectTimeout = ZEITLIMIT_MS
                readTimeout = ZEITLIMIT_MS
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
            }
            try {
                // 3xx still passes. HttpURLConnection does not follow redirects between http and
                // https, and then the redirect body is read.
                if (verbindung.responseCode !in 200..399) return null
                // The body is always decoded as UTF-8, whatever charset the server declares.
                text(verbindung.inputStream.readBytes().toString(Charsets.UTF_8))
            } finally {
                // This runs on the early return too.
                verbindung.disconnect()
            }
        } catch (e: Exception) {
            // A bad URL, a timeout or an I/O error all give null, the same as a bad status.
            null
        }
    }

    /** Seitentext ohne Skripte, Stile, Kommentare und Tags, mit aufgelösten Entitäten. */
    fun text(html: String): String {
        var s = html
        schmutz.forEach { s = s.replace(Regex(it), " ") }
        entitaeten.forEach { (k, w) -> s = s.replace(k, w) }
        // Collapses all whitespace runs into single spaces with none at either end. Blank input
        // gives "".
        return s.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Fingerabdruck eines Seitenstandes als SHA-256 in Hex. */
    fun abdruck(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Ob das Wort im Text vorkommt, ohne Rücksicht auf Groß- und Kleinschreibung. */
    fun enthaelt(text: String, wort: String): Boolean = wort.isNotEmpty() && text.contains(wort, ignoreCase = true)
}
