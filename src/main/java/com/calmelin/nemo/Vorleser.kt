/*
 * Reads text aloud in pieces, one at a time. lies splits the text and starts reading, and each
 * finished piece reports back through the progress listener, which moves on to the next piece
 * until none are left. The state and tempo are shared by all calls, and every change is announced
 * through beiAenderung. start must run before any reading, because the engine is built from the
 * stored context.
 */
package com.calmelin.nemo

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Vorlesen ueber die TextToSpeech-Engine des Geraets. Lange Texte werden
 * in Stuecken gesprochen, da TextToSpeech die Eingabelaenge begrenzt.
 */
object Vorleser {

    enum class Zustand { AUS, LIEST, PAUSIERT }

    var zustand = Zustand.AUS
        private set

    /** Vorlesetempo, gespeichert in den Einstellungen. */
    enum class Tempo(val kurz: String, val rate: Float) {
        LANGSAM("langsam", 0.8f), NORMAL("normal", 1.0f), SCHNELL("schnell", 1.16f)
    }

    /**
     * Read from the settings on every access; a missing or unknown stored value yields NORMAL.
     */
    var tempo: Tempo
        get() = Tempo.entries.firstOrNull {
            it.kurz == Einst.prefs.getString("nemo.vorleseTempo", "normal")
        } ?: Tempo.NORMAL
        private set(w) { Einst.prefs.edit().putString("nemo.vorleseTempo", w.kurz).apply() }

    fun setzeTempo(neu: Tempo) {
        tempo = neu
        // Das laufende Stueck neu im neuen Tempo beginnen.
        if (zustand == Zustand.LIEST) {
            tts?.stop()
            sprich()
        }
        beiAenderung?.invoke()
    }

    /** Wechselt reihum zum naechsten Tempo. */
    fun naechstesTempo() = setzeTempo(Tempo.entries[(tempo.ordinal + 1) % Tempo.entries.size])

    /** Wird bei jeder Zustands- oder Tempoaenderung aufgerufen. */
    var beiAenderung: (() -> Unit)? = null

    /**
     * Set by start; reading before start fails when the engine is created.
     */
    private lateinit var app: Context
    private var tts: TextToSpeech? = null
    private var bereit = false
    private val haupt = Handler(Looper.getMainLooper())

    private var stuecke: List<String> = emptyList()
    private var stelle = 0
    private var sprache: Locale = Locale.getDefault()

    fun start(context: Context) {
        app = context.applicationContext
    }

    /**
     * A working engine is created only once. A task runs only when it is ready; while its start is
     * pending, further tasks are not run. A failed start ends the reading and drops the engine, so
     * the next task creates it again.
     */
    private fun mitMotor(aufgabe: () -> Unit) {
        if (tts != null && bereit) {
            aufgabe()
            return
        }
        if (tts == null) {
            tts = TextToSpeech(app) { status ->
                haupt.post {
                    bereit = (status == TextToSpeech.SUCCESS)
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) {}
                        override fun onDone(id: String?) { haupt.post { weiter(id) } }
                        @Deprecated("alt")
                        override fun onError(id: String?) { haupt.post { weiter(id) } }
                    })
                    if (bereit) aufgabe() else { tts?.shutdown(); tts = null; stopp() }
                }
            }
        }
    }

    fun lies(text: String, sprache: String?) {
        stoppIntern()
        val saetze = text.trim()
        if (saetze.isEmpty()) {
            setze(Zustand.AUS)
            return
        }
        // A null or blank language falls back to the app's own language code, which is passed
        // through Sprachcodes.mitLand before it becomes a Locale.
        this.sprache = Locale.forLanguageTag((sprache?.takeIf { it.isNotBlank() }
            ?: Texte.kuerzel).let { Sprachcodes.mitLand(it) })
        stuecke = teile(saetze)
        stelle = 0
        setze(Zustand.LIEST)
        mitMotor { sprich() }
    }

    /** Teilt unter der Eingabegrenze der Engine, bevorzugt an Satzenden. */
    private fun teile(text: String): List<String> {
        // The margin of 10 keeps a piece under the engine maximum even when a cut takes grenze + 1
        // characters.
        val grenze = minOf(3000, TextToSpeech.getMaxSpeechInputLength() - 10)
        val ergebnis = mutableListOf<String>()
        for (block in text.split(Regex("\\n+"))) {
            var rest = block.trim()
            while (rest.length > grenze) {
                val ende = rest.lastIndexOfAny(charArrayOf('.', '!', '?', ';'), grenze)
                // A sentence end before the first third of the limit, or none at all (-1), would
                // give too short a piece, so the last space is used instead. With grenze 3000, a
                // '.' at 500 loses to a space at 2990. If neither is found, the cut falls at
                // grenze.
                val schnitt = if (ende < grenze / 3) rest.lastIndexOf(' ', grenze) else ende
                // The +1 keeps the punctuation or space in the piece just cut: a '.' at 2500 gives
                // a piece of 2501 characters.
                val bis = (if (schnitt <= 0) grenze else schnitt) + 1
                ergebnis += rest.substring(0, bis).trim()
                rest = rest.substring(bis).trim()
            }
            if (rest.isNotEmpty()) ergebnis += rest
        }
        return ergebnis
    }

    private fun sprich() {
        val engine = tts ?: return
        if (stelle >= stuecke.size) {
            setze(Zustand.AUS)
            return
        }
        // A negative isLanguageAvailable result means the language is missing or unsupported, so
        // the app language is used instead.
        engine.language = if (engine.isLanguageAvailable(sprache) >= 0) sprache
            else Locale.forLanguageTag(Sprachcodes.mitLand(Texte.kuerzel))
        // The rate is set for each piece, so a tempo change applies to the next piece spoken.
        engine.setSpeechRate(tempo.rate)
        // QUEUE_FLUSH drops anything still queued, and the id nemo-<index> lets weiter match the
        // finished piece.
        engine.speak(stuecke[stelle], TextToSpeech.QUEUE_FLUSH, Bundle(), "nemo-$stelle")
    }

    private fun weiter(id: String?) {
        // Callbacks that arrive while paused or stopped, or that belong to another piece, do not
        // advance the position.
        if (zustand != Zustand.LIEST || id != "nemo-$stelle") return
        stelle++
        sprich()
    }

    fun pause() {
        if (zustand != Zustand.LIEST) return
        // The state changes before stop, so weiter ignores a completion reported for the
        // interrupted piece.
        setze(Zustand.PAUSIERT)
        tts?.stop()
    }

    fun weiter() {
        if (zustand != Zustand.PAUSIERT) return
        setze(Zustand.LIEST)
        // Resumes the same piece from its beginning, since stelle is unchanged.
        mitMotor { sprich() }
    }

    fun stopp() {
        stoppIntern()
        setze(Zustand.AUS)
    }

    private fun stoppIntern() {
        tts?.stop()
        stuecke = emptyList()
        stelle = 0
    }

    private fun setze(z: Zustand) {
        zustand = z
        beiAenderung?.invoke()
    }
}
