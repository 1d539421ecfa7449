// Ersatz für tess-two (com.googlecode.tesseract.android.TessBaseAPI): dessen native Bibliotheken
// sind Androids und laden hier nicht. Nur was Kamera.kt aufruft: init prüft die Sprachdaten,
// setImage schreibt das Bild als PNG in eine temporäre Datei, utF8Text lässt Debians Programm
// `tesseract` darüber laufen und gibt seinen Text, recycle räumt auf. Keine Seitenlayouts, keine
// Rechtecke, keine Konfidenzen.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File

class TessBaseAPI {
    private var tessdata: File? = null
    private var sprachen = ""
    private var bild: File? = null

    /** Wahr, wenn es für jede Sprache aus "deu+eng" datapath/tessdata/<sprache>.traineddata gibt. */
    fun init(datapath: String, language: String): Boolean {
        val ordner = File(datapath, "tessdata")
        if (language.split('+').any { !File(ordner, "$it.traineddata").isFile }) return false
        tessdata = ordner
        sprachen = language
        return true
    }

    fun setImage(bmp: Bitmap) {
        bild?.delete()
        bild = File.createTempFile("tess", ".png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @get:JvmName("getUTF8Text")
    val utF8Text: String?
        get() {
            val ordner = tessdata ?: return null
            val datei = bild ?: return null
            val prozess = ProcessBuilder("tesseract", datei.path, "stdout", "-l", sprachen, "--tessdata-dir", ordner.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = prozess.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return if (prozess.waitFor() == 0) text else null
        }

    fun recycle() {
        bild?.delete()
        bild = null
        tessdata = null
    }
}
