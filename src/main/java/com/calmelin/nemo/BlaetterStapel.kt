package com.calmelin.nemo

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Die gestapelten Blätter über dem Bildschirm. Jedes Blatt hat einen Kopf mit Zurück, Titel und
 * Aktionsknöpfen und darunter einen scrollenden Inhalt, den sein Baumeister füllt. Sichtbar ist
 * das oberste; Zurück schließt es, und das Blatt darunter wird neu gezeichnet.
 */
class Blaetter(private val a: MainActivity, private val ebene: FrameLayout) {

    private class Blatt(
        val kennung: String?,
        val titel: () -> String,
        val inhalt: (LinearLayout) -> Unit,
        val ansicht: View,
        val kopf: TextView,
        val liste: LinearLayout,
    )

    private val stapel = mutableListOf<Blatt>()

    /** Kennung für das nächste Blatt, das zeige öffnet; danach wieder null. */
    var naechsteKennung: String? = null

    /** Läuft, sobald das letzte Blatt geschlossen ist. */
    var beiZu: (() -> Unit)? = null

    /** Die Kennung des obersten Blatts, null ohne Blatt oder ohne Kennung. */
    val oben: String? get() = stapel.lastOrNull()?.kennung

    val offen: Boolean get() = stapel.isNotEmpty()

    fun zeige(titel: String, aktionen: List<Pair<String, () -> Unit>> = emptyList(),
              inhalt: (LinearLayout) -> Unit) = zeige({ titel }, aktionen, false, inhalt)

    /** [vollbild] lässt das Blatt die ganze Höhe füllen, sonst bleibt oben ein Rand frei. */
    fun zeige(titel: () -> String, aktionen: List<Pair<String, () -> Unit>>, vollbild: Boolean,
              inhalt: (LinearLayout) -> Unit) {
        a.tastaturWeg()
        val ui = a.ui
        val kopf = ui.text("", 18f, Farben.textHell, fett = true)
        val leiste = ui.waagerecht().apply {
            setPadding(ui.dp(4), ui.dp(6), ui.dp(8), ui.dp(2))
            addView(ui.symbolKnopf(R.drawable.nemo_zurueck, Texte["knopf.zurueck"], Farben.textHell) { zurueck() })
            addView(kopf, ui.breit())
            for ((name, aktion) in aktionen) addView(ui.knopfText(name) { aktion() })
        }
        val liste = ui.senkrecht().apply { setPadding(ui.dp(14), 0, ui.dp(14), ui.dp(28)) }
        val ansicht = ui.senkrecht().apply {
            background = ui.rund(Farben.hintergrund, 18)
            // Fängt Tipps ab, damit sie nicht zum Bildschirm darunter durchgehen.
            isClickable = true
            addView(leiste, ui.voll())
            addView(ScrollView(a).apply { addView(liste, ui.voll()) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val blatt = Blatt(naechsteKennung, titel, inhalt, ansicht, kopf, liste)
        naechsteKennung = null
        stapel += blatt
        ebene.addView(ansicht, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM).apply {
            if (!vollbild) topMargin = ui.dp(56)
        })
        ebene.visibility = View.VISIBLE
        male(blatt)
    }

    private fun male(blatt: Blatt) {
        blatt.kopf.text = blatt.titel()
        blatt.liste.removeAllViews()
        blatt.inhalt(blatt.liste)
    }

    /** Zeichnet das oberste Blatt neu. */
    fun aktualisiere() {
        stapel.lastOrNull()?.let { male(it) }
    }

    /** Zeichnet das Blatt mit dieser Kennung neu, nur wenn es offen ist. */
    fun aktualisiereWenn(kennung: String) {
        stapel.filter { it.kennung == kennung }.forEach { male(it) }
    }

    /** Schließt das oberste Blatt; false, wenn keins offen war. */
    fun zurueck(): Boolean {
        val blatt = stapel.removeLastOrNull() ?: return false
        ebene.removeView(blatt.ansicht)
        if (stapel.isEmpty()) zu() else aktualisiere()
        return true
    }

    fun alleZu() {
        if (stapel.isEmpty()) return
        stapel.clear()
        ebene.removeAllViews()
        zu()
    }

    private fun zu() {
        ebene.visibility = View.GONE
        beiZu?.invoke()
    }
}
