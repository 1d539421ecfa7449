// Stand-in for the outside services the app asks and which cannot be reached from here: the
// search service (search.suchdienst.example/web), its suggestions
// (search.suggest.example/autocomplete), the product database (world.openfoodfacts.org) and the
// update file (Update.ADRESSE on downloads.example). One small HTTP server on 127.0.0.1 answers
// those paths from seiten.txt and produkte.txt beside this file; leiteUm points the app's fixed
// hosts at it.
package com.calmelin.nemo.dienste

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler

object Dienste {

    private val UMGELEITETE = setOf(
        "search.suchdienst.example", "search.suggest.example",
        "world.openfoodfacts.org", "downloads.example"
    )
    /**
     * Port and redirect are kept in system properties, because Robolectric may load this object
     * once per class loader while java.net and its handler factory exist once per JVM.
     */
    private const val PORT = "nemo.dienste.port"
    private const val UMGELEITET = "nemo.dienste.umgeleitet"

    private var server: HttpServer? = null

    /** Bei false antwortet die Suche mit 503. */
    @Volatile var erreichbar = true
    /** Die Version der Update-Datei; 1 ist die eigene, dann bietet die App nichts an. */
    @Volatile var updateVersion = 1L
    @Volatile var updateName = "2.0"
    @Volatile var updateUrl = "https://downloads.example/app.apk"

    /** Je Zeile url, Titel, Auszug. */
    private val seiten = lies("seiten.txt")
    /** Code -> (Code, Bezeichnung, Marke). */
    private val produkte = lies("produkte.txt").associateBy { it[0] }

    private fun lies(name: String): List<List<String>> =
        Dienste::class.java.getResourceAsStream(name)!!.bufferedReader(Charsets.UTF_8).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    /** Startet den Server einmal auf einem freien Port und gibt den Port zurück. */
    @Synchronized
    fun starte(): Int {
        val s = server ?: HttpServer.create(
            InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0
        ).also { neu ->
            neu.createContext("/") { beantworte(it) }
            // The dispatcher thread inherits daemon from the thread that starts it, so the
            // server never keeps the JVM alive.
            Thread { neu.start() }.apply { isDaemon = true; start(); join() }
            server = neu
        }
        System.setProperty(PORT, s.address.port.toString())
        return s.address.port
    }

    /** Leitet die festen Adressen der App auf diesen Server um, einmal je JVM. */
    @Synchronized
    fun leiteUm() {
        starte()
        if (System.getProperty(UMGELEITET) != null) return
        // Taken before the factory is set: URL(kontext, spec) keeps the context's handler when
        // the protocols match, so these two carry the JDK's own http and https handlers.
        val http = URL("http://a/")
        val https = URL("https://a/")
        URL.setURLStreamHandlerFactory { protokoll ->
            if (protokoll != "http" && protokoll != "https") null
            else object : URLStreamHandler() {
                override fun getDefaultPort() = if (protokoll == "https") 443 else 80
                override fun openConnection(u: URL): URLConnection =
                    if (u.host.lowercase() in UMGELEITETE) {
                        URL(http, "http://127.0.0.1:${System.getProperty(PORT)}${u.file}")
                            .openConnection()
                    } else {
                        URL(if (protokoll == "https") https else http, u.toString()).openConnection()
                    }
            }
        }
        System.setProperty(UMGELEITET, "ja")
    }

    private fun beantworte(t: HttpExchange) {
        val pfad = t.requestURI.path
        val werte = (t.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .associate { dekodiere(it[0]) to dekodiere(it.getOrElse(1) { "" }) }
        val q = werte["q"].orEmpty().trim()
        val limit = werte["limit"]?.toIntOrNull() ?: 10
        val (status, json) = when {
            pfad == "/web" && !erreichbar -> 503 to "{}"
            pfad == "/web" -> 200 to suche(q, limit)
            pfad == "/autocomplete" -> 200 to vorschlaege(q, limit)
            pfad.startsWith("/api/v2/product/") && pfad.endsWith(".json") ->
                produkte[pfad.removePrefix("/api/v2/product/").removeSuffix(".json")]?.let {
                    200 to """{"product":{"product_name":${j(it[1])},"brands":${j(it[2])}}}"""
                } ?: (404 to """{"status":0}""")
            pfad == "/desktop/app-android.json" -> 200 to
                """{"versionCode":$updateVersion,"versionName":${j(updateName)},"url":${j(updateUrl)}}"""
            else -> 404 to "{}"
        }
        val bytes = json.toByteArray(Charsets.UTF_8)
        t.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        t.sendResponseHeaders(status, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }

    private fun dekodiere(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /**
     * Pages holding every word of q in url, title or snippet, ignoring case, ordered by how often
     * the words occur there; equal counts keep the index order.
     */
    private fun suche(q: String, limit: Int): String {
        val woerter = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val treffer = seiten.map { s ->
            val text = s.joinToString(" ").lowercase()
            s to woerter.map { text.split(it).size - 1 }
        }.filter { (_, n) -> woerter.isNotEmpty() && n.all { it > 0 } }
            .sortedByDescending { (_, n) -> n.sum() }.take(limit)
        return """{"results":[""" + treffer.joinToString(",") { (s, _) ->
            """{"url":${j(s[0])},"title":${j(s[1])},"snippet":${j(s[2])}}"""
        } + "]}"
    }

    /** Titel, dann Wörter des Index, die mit q beginnen (ohne q selbst). */
    private fun vorschlaege(q: String, limit: Int): String {
        val kandidaten = seiten.map { it[1] } + seiten.flatMap {
            (it[1] + " " + it[2]).split(Regex("[^\\p{L}\\p{N}]+")).map { w -> w.lowercase() }
        }
        val liste = kandidaten.filter {
            q.isNotEmpty() && it.startsWith(q, ignoreCase = true) && !it.equals(q, ignoreCase = true)
        }.distinctBy { it.lowercase() }.take(limit)
        return """{"suggestions":[""" + liste.joinToString(",") { """{"text":${j(it)}}""" } + "]}"
    }

    /** JSON-Zeichenkette mit Anführungszeichen. */
    private fun j(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
