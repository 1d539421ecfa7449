package com.calmelin.nemo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calmelin.nemo.dienste.Dienste
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Die Ansicht [v] und alle darunter, in Zeichenreihenfolge. */
fun ansichten(v: View): Sequence<View> = sequence {
    yield(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(ansichten(v.getChildAt(i)))
}

/** Gemeinsames für die Tests: frischer Start, Warten auf den Hauptthread, eigene Testseiten. */
object Hilfe {

    /** Seiten des lokalen Testservers auf 127.0.0.1: Pfad zu (Typ, Inhalt). */
    val seiten = mutableMapOf<String, Pair<String, ByteArray>>()
    /** Läuft im Server-Thread vor jeder Antwort, also mitten in einem Abruf der App. */
    @Volatile var beimAbruf: () -> Unit = {}
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                beimAbruf()
                val s = seiten[x.requestURI.path]
                if (s == null) { x.sendResponseHeaders(404, -1); x.close(); return@createContext }
                x.responseHeaders.add("Content-Type", s.first)
                x.sendResponseHeaders(200, s.second.size.toLong())
                x.responseBody.use { it.write(s.second) }
            }
            start()
        }
    }

    fun adresse(pfad: String) = "http://127.0.0.1:${server.address.port}$pfad"

    fun seite(pfad: String, titel: String, text: String = ""): String {
        seiten[pfad] = "text/html; charset=utf-8" to "<html><head><title>$titel</title></head><body>$text</body></html>".toByteArray()
        return adresse(pfad)
    }

    /** Setzt, was die Objekte über einen Test hinaus halten, und startet die Oberfläche. */
    fun starte(): MainActivity {
        Dienste.leiteUm()
        TabVerwaltung::class.java.getDeclaredField("gestartet").apply { isAccessible = true }.set(TabVerwaltung, false)
        TabVerwaltung.tabs.clear()
        TabVerwaltung.aktiv = null
        TabVerwaltung.vergleich = null
        TabVerwaltung.geschlossen.clear()
        // FileProvider hält den Dateiordner des ersten Tests fest; jeder Test hat seinen eigenen.
        (Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        warte()
        return a
    }

    /** Lässt den Hauptthread laufen, bis [bis] gilt (höchstens zehn Sekunden). */
    fun warte(bis: () -> Boolean = { true }) {
        val ende = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (bis()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < ende)
        throw AssertionError("Zeit abgelaufen")
    }
}
