package com.calmelin.nemo

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Ablage: ein einfacher, flacher Store für eigene Dateien im Ordner
 * "Nemo" unter den App-Dateien.
 */
object Ablage {

    private lateinit var ordner: File

    /** Muss einmal vor datei() laufen; sonst wirft datei(). */
    fun start(context: Context) {
        ordner = File(context.filesDir, "Nemo").apply { mkdirs() }
    }

    fun datei(name: String): File = File(ordner, name)

    fun lies(name: String): String? {
        val f = datei(name)
        return if (f.exists()) f.readText(Charsets.UTF_8) else null
    }

    /** Erst in eine tmp-Datei schreiben und dann umbenennen. */
    @Throws(IOException::class)
    fun schreibe(name: String, inhalt: String) {
        val ziel = datei(name)
        val tmp = File(ordner, "$name.tmp")
        tmp.writeText(inhalt, Charsets.UTF_8)
        tmp.renameTo(ziel)
    }
}
