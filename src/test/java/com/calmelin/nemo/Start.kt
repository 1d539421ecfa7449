package com.calmelin.nemo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Der Start von Nemo hier: NemoApp und MainActivity laufen unter Robolectric, -Dnemo.adresse wird
 * in die Adressleiste getippt (eine Adresse öffnet sie, Wörter suchen; ohne bleibt die Startseite),
 * und ein Bild des Fensters geht nach target/nemo.png. Kein Test: surefire lässt diese Klasse aus, README nennt den Aufruf.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Start {
    @Test
    fun start() {
        val a = Hilfe.starte()
        // Die Einführung schließt man beim ersten Start, dann zeigt sich die Startseite.
        a.blaetter.alleZu()
        val adresse = System.getProperty("nemo.adresse").orEmpty()
        if (adresse.isNotEmpty()) {
            val feld = ansichten(a.window.decorView).filterIsInstance<EditText>().first()
            feld.setText(adresse)
            feld.onEditorAction(EditorInfo.IME_ACTION_GO)
            Hilfe.warte { !a.aktiverTab.laedt && a.aktiverTab.sucheZustand != Suche.Zustand.Laedt }
        }
        val fenster = a.window.decorView
        val bild = Bitmap.createBitmap(fenster.width, fenster.height, Bitmap.Config.ARGB_8888)
        fenster.draw(Canvas(bild))
        val datei = File("target/nemo.png")
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: ${datei.absolutePath}")
    }
}
