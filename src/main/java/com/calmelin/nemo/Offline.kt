/*
 * Keeps an archive of saved pages as PDF files in an app-private folder, with a JSON index holding
 * each entry's id, title, address and save time. start must run first, because it creates the
 * folder and loads the index into eintraege, and every other call builds its paths from that
 * folder. speichere copies the incoming stream to a file on a single background thread, then, back
 * on the main thread, prepends the entry and rewrites the index. Deletions update the list and the
 * index directly, and oeffneExtern hands one file to another app through a FileProvider URI.
 */
package com.calmelin.nemo

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Offline-Archiv — gespeicherte Seiten als PDF.
 *
 * Ablage: App-privat unter files/Nemo/offline/ + verzeichnis.json.
 */
object Offline {

    /**
     * The id also serves as the PDF file name, so it must stay unique per entry.
     */
    class Eintrag(val id: String, val titel: String, val adresse: String, val datum: Date)

    /**
     * One worker thread means saves are written one after another in submission order.
     */
    private val arbeiter = Executors.newSingleThreadExecutor()
    private val haupt = Handler(Looper.getMainLooper())
    /**
     * Calling any function that touches the folder before start throws, since the lateinit field
     * is not yet set.
     */
    private lateinit var ordner: File

    /**
     * Newest entries come first, because speichere prepends.
     */
    var eintraege: List<Eintrag> = emptyList()
        private set

    private val verzeichnis get() = File(ordner, "verzeichnis.json")

    fun datei(e: Eintrag) = File(ordner, "${e.id}.pdf")

    /** Legt den Ordner an und liest das Verzeichnis ein. */
    fun start(context: Context) {
        ordner = File(context.filesDir, "Nemo/offline").apply { mkdirs() }
        // A missing or malformed index, or an object lacking any field, yields an empty list
        // instead of a crash.
        eintraege = try {
            val a = JSONArray(verzeichnis.readText())
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // The date is stored as epoch milliseconds and restored with the Date constructor.
                Eintrag(o.getString("id"), o.getString("titel"), o.getString("adresse"), Date(o.getLong("datum")))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun sichere() {
        val a = JSONArray()
        eintraege.forEach {
            a.put(JSONObject().put("id", it.id).put("titel", it.titel)
                .put("adresse", it.adresse).put("datum", it.datum.time))
        }
        // A failed write is ignored, so the in-memory list keeps the change even if the file does
        // not.
        try { verzeichnis.writeText(a.toString()) } catch (_: Exception) {}
    }

    /**
     * Speichert den PDF-Stream. Geschrieben wird im Hintergrund,
     * Erfolg kommt zurück auf dem Hauptthread.
     */
    fun speichere(daten: InputStream, titel: String, adresse: String, fertig: (Boolean) -> Unit) {
        // The entry is built before the copy so its random UUID fixes the target file name.
        val e = Eintrag(UUID.randomUUID().toString(), titel, adresse, Date())
        arbeiter.execute {
            val ok = try {
                // Both the caller's stream and the file stream are closed by use, also when
                // copying throws.
                daten.use { d -> datei(e).outputStream().use { d.copyTo(it) } }
                true
            } catch (_: Exception) { false }
            // The list and index change only after a successful copy, so a failed save leaves no
            // entry; the callback gets the same flag on the main thread.
            haupt.post {
                if (ok) { eintraege = listOf(e) + eintraege; sichere() }
                fertig(ok)
            }
        }
    }

    fun loesche(e: Eintrag) {
        datei(e).delete()
        eintraege = eintraege.filterNot { it.id == e.id }
        sichere()
    }

    fun loescheAlle() {
        eintraege.forEach { datei(it).delete() }
        eintraege = emptyList()
        sichere()
    }

    /** PDF in einer externen App öffnen. Kommt per FileProvider. */
    fun oeffneExtern(context: Context, e: Eintrag): Boolean {
        // The authority is the package name plus ".dateien" and must match a FileProvider declared
        // with that authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.dateien", datei(e))
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any exception from startActivity, such as no app handling PDFs, becomes false.
        return try { context.startActivity(view); true } catch (_: Exception) { false }
    }
}
