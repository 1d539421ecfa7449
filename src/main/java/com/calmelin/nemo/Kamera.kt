package com.calmelin.nemo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

// Kamera – Bildwahrnehmung per Kamera.
//
// Kein Netz: Aufnahme, Code-Lesen, Texterkennung und Deuten laufen alle auf dem Gerät.
// Ein aufgenommenes Bild wird nicht bearbeitet – es wird lediglich gelesen.

/**
 * Die rein lokale Bildwahrnehmung von NEMO.
 *
 * Ein Foto wird ausschließlich auf dem Gerät gelesen – es wird nirgends hingeschickt
 * und nach der Lesung gelöscht. Gelesen wird, was im Bild steht (Barcode, Text, Adresse).
 */
object Kamera {

    // Die Arbeit geschieht abseits des Hauptfadens; das Ergebnis kehrt auf diesen zurück.
    private val arbeiter = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted to the main looper, so `fertig` always runs on the main thread and may
     * touch the UI.
     */
    private val haupt = Handler(Looper.getMainLooper())

    /** Wohin die Kamera ihr Bild schreibt (vorübergehend, wird nach der Lesung gelöscht). */
    fun fotoDatei(context: Context): File {
        // Every call returns the same path, so a new photo replaces the previous one.
        val ordner = File(context.cacheDir, "kamera").apply { mkdirs() }
        return File(ordner, "foto.jpg")
    }

    /** Liest das Bild lokal, sammelt, was es birgt, und löscht es danach. */
    fun werteAus(context: Context, datei: File, fertig: (List<KameraErgebnis>) -> Unit) {
        // The single worker runs evaluations one at a time, in the order they were submitted.
        arbeiter.execute {
            val ergebnisse = mutableListOf<KameraErgebnis>()
            try {
                val bild = lade(datei)
                if (bild != null) {
                    // A code that `deute` reads as `Text` makes OCR unnecessary, so the code
                    // result is checked first.
                    code(bild)?.let { ergebnisse.add(deute(it)) }
                    // Texterkennung nur, wenn der Code nicht schon Text ergab.
                    if (ergebnisse.none { it is KameraErgebnis.Text }) {
                        text(context, bild)?.let { ergebnisse.add(KameraErgebnis.Text(it)) }
                    }
                    // Pixel memory is released here because `bild` is not used after this point.
                    bild.recycle()
                }
            } catch (e: Exception) {
            }
            // This runs even when reading threw, because the exception is caught above. In that
            // case the callback receives an empty or partial list.
            datei.delete() // das Bild bleibt nicht bestehen
            // The list is complete before it is posted, and the worker never touches it again.
            haupt.post { fertig(ergebnisse) }
        }
    }

    /** Liest das gespeicherte Bild verkleinert und dreht es, wie die Kamera es schrieb. */
    private fun lade(datei: File): Bitmap? {
        // A bounds-only decode reads the size without allocating pixels.
        val groesse = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(datei.path, groesse)
        var probe = 1
        // Halve until the longer side is at most 2400. For example, 4000×3000 gives probe 2, which
        // decodes at 2000×1500. If the bounds decode failed, outWidth is -1 and probe stays 1.
        while (maxOf(groesse.outWidth, groesse.outHeight) / probe > 2400) probe *= 2
        val roh = BitmapFactory.decodeFile(datei.path, BitmapFactory.Options().apply { inSampleSize = probe })
            ?: return null
        val grad = try {
            // A missing tag defaults to 1 (normal). Mirrored orientations also fall through to 0°.
            when (ExifInterface(datei.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) { 0f }
        if (grad == 0f) return roh
        val matrix = Matrix().apply { postRotate(grad) }
        val gedreht = Bitmap.createBitmap(roh, 0, 0, roh.width, roh.height, matrix, true)
        // createBitmap may return the source itself, so the source is only recycled when a new
        // bitmap was made.
        if (gedreht != roh) roh.recycle()
        return gedreht
    }

    /** Der Inhalt eines Barcodes/QR-Codes im Bild, sonst nichts. Vollständig lokal. */
    private fun code(bild: Bitmap): String? {
        // One int per pixel, so 2000×1500 needs 3 million ints, about 12 MB.
        val pixel = IntArray(bild.width * bild.height)
        bild.getPixels(pixel, 0, bild.width, 0, 0, bild.width, bild.height)
        val quelle = RGBLuminanceSource(bild.width, bild.height, pixel)
        val leser = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.TRY_HARDER to true))
        }
        return try {
            leser.decode(BinaryBitmap(HybridBinarizer(quelle)))
                .text?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null // kein Code im Bild – das ist keine Störung, sondern nichts zu lesen
        }
    }

    /**
     * Deutet, was ein Code birgt: einen Web-Link, eine Nummer aus mindestens acht Ziffern,
     * oder schlicht seinen Inhalt als Text.
     */
    private fun deute(code: String): KameraErgebnis {
        val link = Uri.parse(code)
        val schema = link.scheme?.lowercase(Locale.ROOT)
        // A host is required, so input like "http:abc" stays text.
        val istWeb = (schema == "http" || schema == "https") && link.host != null
        if (istWeb) return KameraErgebnis.Adresse(code)
        // For example, "12345678" becomes `Code`, while "1234567" or "1234-5678" becomes `Text`.
        val istNummer = code.length >= 8 && code.all { it in '0'..'9' }
        return if (istNummer) KameraErgebnis.Code(code) else KameraErgebnis.Text(code)
    }

    /**
     * Liest schriftlichen Text im Bild rein lokal – die Tesseract-OCR läuft im Gerät.
     *
     * Beim ersten Lesen werden die Sprachdaten (deu, eng) einmalig aus den Assets
     * in den privaten Speicher der App kopiert.
     */
    private fun text(context: Context, bild: Bitmap): String? {
        val stamm = File(context.filesDir, "tesseract")
        val sprachordner = File(stamm, "tessdata").apply { mkdirs() }
        // fehlende Sprachdaten einmalig in den privaten Speicher kopieren
        for (sprache in listOf("deu", "eng")) {
            val ziel = File(sprachordner, "$sprache.traineddata")
            if (!ziel.exists()) {
                // Erst vollständig kopiert bekommt die Datei ihren Namen
                val teil = File(sprachordner, "$sprache.traineddata.tmp")
                context.assets.open("tessdata/$sprache.traineddata").use { quelle ->
                    teil.outputStream().use { quelle.copyTo(it) }
                }
                teil.renameTo(ziel)
            }
        }
        val api = TessBaseAPI()
        return try {
            // On failure the early return still passes through `finally`, so the native instance
            // is freed.
            if (!api.init(stamm.absolutePath, "deu+eng")) return null
            api.setImage(bild)
            // Example: "a  b\nx\n c " becomes "a b\nc".
            api.utF8Text
                // Leerzeichen und Tabs zusammenfassen, Zeilen einzeln straffen
                ?.replace(Regex("[ \\t]+"), " ")
                ?.lines()
                // Zeilen aus nur einem Zeichen verwerfen
                ?.map { it.trim() }
                ?.filter { it.length > 1 }
                ?.joinToString("\n")
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        } finally {
            // die OCR hält nativen Speicher, der freigegeben werden muss
            api.recycle()
        }
    }
}
