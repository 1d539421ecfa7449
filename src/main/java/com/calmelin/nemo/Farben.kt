/*
 * Loads a bundled JSON color scheme into read-only ARGB color properties. On every read,
 * hintergrund picks the dark or standard background from Einst.darstellung. start must run before
 * the colors are used; until then each color is 0 and both gradient arrays are empty. The gradient
 * is read into two parallel arrays, one of colors and one of stop positions.
 */
package com.calmelin.nemo

import android.content.Context
import android.graphics.Color
import org.json.JSONObject

object Farben {
    var hintergrundStandard = 0
        private set
    var hintergrundDunkel = 0
        private set

    /** Der Hintergrund, wie in den Darstellungs-Einstellungen gewählt. */
    val hintergrund: Int get() = if (Einst.darstellung == "dunkel") hintergrundDunkel else hintergrundStandard
    var karte = 0
        private set
    var flaeche = 0
        private set
    var akzent = 0
        private set
    var text = 0
        private set
    var textHell = 0
        private set
    var textGedimmt = 0
        private set
    var favorit = 0
        private set
    var erfolg = 0
        private set
    var warnung = 0
        private set
    var fehler = 0
        private set
    var verlauf = intArrayOf()
        private set
    var verlaufPositionen = floatArrayOf()
        private set

    /** Liest die Markenfarben aus dem mitgelieferten Farbschema. */
    fun start(context: Context) {
        val inhalt = context.assets.open("farben/nemo-farben.json")
            .bufferedReader().use { it.readText() }
        val f = JSONObject(inhalt)
        // Walks the keys through nested objects and parses the leaf string as a color; a missing
        // key, a non-object along the path or a non-string leaf throws and stops start midway.
        fun hex(vararg pfad: String): Int {
            var knoten: Any = f
            for (p in pfad) knoten = (knoten as JSONObject)[p]
            return Color.parseColor(knoten as String)
        }
        hintergrundStandard = hex("hintergrund", "standard")
        hintergrundDunkel = hex("hintergrund", "dunkel")
        karte = hex("flaeche", "karte")
        flaeche = hex("flaeche", "oberflaeche")
        akzent = hex("akzent")
        text = hex("text", "normal")
        textHell = hex("text", "hell")
        // helle Textfarbe mit halber Deckkraft
        textGedimmt = (textHell and 0x00FFFFFF) or (0x80 shl 24)
        favorit = hex("favorit")
        erfolg = hex("erfolg")
        warnung = hex("warnung")
        fehler = hex("fehler")
        val verl = f.getJSONArray("verlauf")
        verlauf = IntArray(verl.length()) { i ->
            Color.parseColor(verl.getJSONObject(i).getString("farbe"))
        }
        // Positions are given in percent, so 25 becomes 0.25f; index i here matches index i in
        // verlauf.
        verlaufPositionen = FloatArray(verl.length()) { i ->
            (verl.getJSONObject(i).getDouble("position").toFloat()) / 100f
        }
    }
}
