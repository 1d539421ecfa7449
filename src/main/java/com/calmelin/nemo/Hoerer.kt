/*
 * Runs one on-device speech recognition session at a time for the search. starte builds a
 * recognizer, streams partial text to unterwegs and hands the final text to fertig, and beenden
 * tears the recognizer down. start must be called first, since verfuegbar and starte read the
 * lateinit app context. hoert is true from starte until beenden, and each change is reported
 * through beiAenderung.
 */
package com.calmelin.nemo

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Das Mikrofon der Suche.
 *
 * Gesprochenes wird ausschließlich auf dem Gerät erkannt (ab Android 13).
 */
object Hoerer {

    /** Wird aufgerufen, wenn sich [hoert] ändert. */
    var beiAenderung: (() -> Unit)? = null

    var hoert = false
        private set

    private val haupt = Handler(Looper.getMainLooper())
    private var erkenner: SpeechRecognizer? = null
    private lateinit var app: Context

    fun start(context: Context) {
        app = context.applicationContext
    }

    /** Bietet das Gerät Spracherkennung auf dem Gerät an? */
    val verfuegbar: Boolean
        get() = Build.VERSION.SDK_INT >= 33 &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(app)

    /** Startet das Zuhören in der gewählten Nemo-Sprache. */
    fun starte(unterwegs: (String) -> Unit, fertig: (String) -> Unit) {
        // Returns silently while a session is running, or below API 33, where the on-device
        // recognizer is unavailable.
        if (hoert || Build.VERSION.SDK_INT < 33) return
        val e = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        erkenner = e
        // Latest partial text, kept so onResults and onError can fall back to it.
        var letzter = ""
        e.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(results: Bundle?) {
                results?.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
                    letzter = it
                    unterwegs(it)
                }
            }
            override fun onResults(results: Bundle?) {
                val text = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: letzter
                // beenden runs before fertig, so hoert is already false when the callback runs;
                // blank text produces no callback.
                beenden()
                if (text.isNotBlank()) fertig(text.trim())
            }
            override fun onError(error: Int) {
                beenden()
                // Teilergebnis nehmen, statt das Gehörte zu verwerfen
                if (letzter.isNotBlank()) fertig(letzter.trim())
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val absicht = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                Sprachcodes.mitLand(Texte.kuerzel))
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            // eine kurze Denkpause gehört noch zum Satz
            .putExtra(RecognizerIntent
                .EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        // Set before startListening so listeners notified here already see hoert as true.
        hoert = true
        beiAenderung?.invoke()
        e.startListening(absicht)
    }

    /**
     * Errors from stopping or destroying are swallowed and erkenner is cleared either way. The
     * notification fires only if hoert was true, so repeated calls report once, and it is posted
     * to the main looper rather than run inline.
     */
    fun beenden() {
        erkenner?.let {
            try {
                it.stopListening()
                it.destroy()
            } catch (_: Exception) {}
        }
        erkenner = null
        if (hoert) {
            hoert = false
            haupt.post { beiAenderung?.invoke() }
        }
    }
}
