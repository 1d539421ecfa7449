/*
 * Builds a programmatically assembled Android interface from small factory methods that share one
 * Context. dp and dpf turn dp values into pixels for every size set here, while text, symbol and
 * rund supply styled views and rounded backgrounds to the larger helpers. abschnitt adds an
 * optional heading, a rounded card and an optional footer to a parent and returns the card. zeile,
 * schalter and auswahl then append rows to that card, putting a divider before every row except
 * the first. The button, input-field and dialog methods build standalone elements, taking their
 * colors from Farben.
 */
package com.calmelin.nemo

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** Bausteine für die programmatisch aufgebaute Oberfläche. */
class Ui(val c: Context) {
    /**
     * Scales by the display density and truncates toward zero; at density 2.75, dp(22) gives 60.5,
     * which becomes 60 pixels.
     */
    fun dp(w: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, w.toFloat(), c.resources.displayMetrics).toInt()

    /**
     * Same conversion as dp but keeps the fractional pixel value.
     */
    fun dpf(w: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, c.resources.displayMetrics)

    /**
     * The size is in sp, so it follows the user's font scale.
     */
    fun text(t: CharSequence, sp: Float = 16f, farbe: Int = Farben.textHell, fett: Boolean = false) =
        TextView(c).apply {
            text = t
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(farbe)
            // Passing the current typeface keeps its family and only adds bold.
            if (fett) setTypeface(typeface, Typeface.BOLD)
        }

    /** Quadratisches, eingefärbtes Symbolbild. */
    fun symbol(id: Int, farbe: Int = Farben.akzent, groesse: Int = 22) = ImageView(c).apply {
        setImageResource(id)
        // The tint paints the whole image in one color, so any resource can be shown in the accent
        // or another color.
        imageTintList = ColorStateList.valueOf(farbe)
        // Square size; zeile replaces these params to add a margin.
        layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
    }

    /**
     * Both radius and stroke are given in dp; the 1 dp border is drawn only when rand is non-null.
     */
    fun rund(farbe: Int, radius: Int = 12, rand: Int? = null) = GradientDrawable().apply {
        setColor(farbe); cornerRadius = dp(radius).toFloat()
        rand?.let { setStroke(dp(1), it) }
    }

    fun senkrecht(abstand: Int = 0) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        if (abstand > 0) dividerPadding = abstand
    }

    fun waagerecht() = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Full parent width, height wrapping the content.
     */
    fun voll() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Zero width plus weight makes siblings share the leftover width by weight; with the default
     * 1, weighted siblings get equal shares.
     */
    fun breit(gewicht: Float = 1f) = LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, gewicht)

    /** Gruppe: optionale Überschrift, abgerundete Karte,
     *  ruhiger Text darunter. Wird an [ziel] angehängt und zurückgegeben. */
    fun abschnitt(ziel: LinearLayout, kopf: String? = null, fuss: String? = null): LinearLayout {
        // The heading's top padding of 18 dp separates it from the section above.
        if (kopf != null) {
            ziel.addView(text(kopf, 13f, Farben.textGedimmt, fett = true).apply {
                setPadding(dp(6), dp(18), dp(6), dp(6))
            }, voll())
        }
        val karte = senkrecht().apply {
            background = rund(Farben.karte)
            setPadding(dp(4), dp(2), dp(4), dp(2))
        }
        // Without a heading, a 14 dp top margin supplies the spacing instead.
        ziel.addView(karte, voll().apply { if (kopf == null) topMargin = dp(14) })
        if (fuss != null) ziel.addView(text(fuss, 13f, Farben.textGedimmt).apply {
            setPadding(dp(6), dp(6), dp(6), dp(4))
        }, voll())
        // Returns the card, not ziel, so that rows go inside the card.
        return karte
    }

    /** Eine Zeile innerhalb einer Karte: links optionales Symbol, in der Mitte
     *  oben der Titel und darunter ruhiger Text (Hinweis/Wert), rechts optional
     *  ein Bedienelement (etwa ein Schalter). Wird an [karte] angehängt. */
    fun zeile(karte: LinearLayout, titel: String, unter: String? = null,
              symbol: Int? = null, symbolRang: Int = Farben.akzent,
              rang: Int = Farben.textHell, trailing: View? = null,
              aktion: (() -> Unit)? = null): LinearLayout {
        val zeile = waagerecht().apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minimumHeight = dp(48)
            // this@Ui is needed because the Int? parameter named symbol shadows the method.
            if (symbol != null) addView(this@Ui.symbol(symbol, symbolRang, 20).apply {
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply {
                    marginEnd = dp(14)
                }
            })
            // The weighted middle column takes all remaining width and pushes trailing to the end
            // edge.
            addView(senkrecht().apply {
                addView(text(titel, 16f, rang).apply {
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                })
                // A null or empty unter adds no second line.
                if (!unter.isNullOrEmpty()) addView(text(unter, 13f, Farben.textGedimmt).apply {
                    setPadding(0, dp(2), 0, 0)
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                })
            }, breit())
            if (trailing != null) addView(trailing)
            // Only rows with aktion become clickable and get the selector background.
            if (aktion != null) {
                isClickable = true
                isFocusable = true
                background = c.getDrawable(android.R.drawable.list_selector_background)
                setOnClickListener { aktion() }
            }
        }
        // Dividers go only between rows: three rows give row, divider, row, divider, row.
        if (karte.childCount > 0) karte.addView(trenner())
        karte.addView(zeile, voll())
        return zeile
    }

    /** Dünne, halbtransparente Trennlinie zwischen Zeilen. */
    fun trenner() = View(c).apply {
        // Keeps the RGB of textHell and sets alpha to 0x1A, about 10% opacity.
        setBackgroundColor((Farben.textHell and 0xFFFFFF) or 0x1A000000)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
            // Indents the line by 12 dp, the same as the row padding.
            marginStart = dp(12)
        }
    }

    /** Schalterzeile; ein Tipp auf die ganze Zeile schaltet um. */
    fun schalter(karte: LinearLayout, titel: String, hinweis: String?,
                 isOn: Boolean, aendern: (Boolean) -> Unit) {
        val schalter = Switch(c).apply {
            isChecked = isOn
            // The first matching state set wins: checked gives the accent, and the empty set
            // matches every other state.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Farben.akzent, 0xFFB0B0B0.toInt()))
            // When checked, the track uses the accent at alpha 0x80 (about half); otherwise it
            // uses white at alpha 0x66.
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf((Farben.akzent and 0xFFFFFF) or 0x80000000.toInt(), 0x66FFFFFF))
            contentDescription = titel
            // The listener is attached after isChecked is set, so the initial value triggers no
            // callback. Toggling from the row also reaches aendern through this listener.
            setOnCheckedChangeListener { _, z -> aendern(z) }
        }
        // zeile gets no aktion here, so the row receives this plain click listener and no selector
        // background.
        zeile(karte, titel, hinweis, trailing = schalter).apply {
            setOnClickListener {
                schalter.isChecked = !schalter.isChecked
            }
            isClickable = true
        }
    }

    /** Nebeneinanderliegende Auswahlknöpfe; der gewählte ist hervorgehoben. */
    fun auswahl(karte: LinearLayout, moeglichkeiten: List<Pair<String, String>>,
                gewaehlt: String, aendern: (String) -> Unit) {
        val zeile = waagerecht().apply { setPadding(dp(8), dp(8), dp(8), dp(8)) }
        val knoepfe = mutableListOf<TextView>()
        // Assumes knoepfe and moeglichkeiten share index order. Each button is compared by its key
        // (first), not by its label.
        fun markiere(wahl: String) = knoepfe.forEachIndexed { i, knopf ->
            val aktiv = moeglichkeiten[i].first == wahl
            knopf.background = rund(if (aktiv) Farben.akzent else Farben.flaeche, 9)
            knopf.setTextColor(if (aktiv) 0xFF001018.toInt() else Farben.textHell)
        }
        moeglichkeiten.forEach { (wert, beschriftung) ->
            val knopf = text(beschriftung, 14f, Farben.textHell, fett = true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(6), dp(10), dp(6), dp(10))
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
                // Highlights first and then reports; aendern also fires when the tapped option was
                // already selected.
                setOnClickListener { markiere(wert); aendern(wert) }
            }
            knoepfe.add(knopf)
            zeile.addView(knopf, breit().apply { marginStart = dp(3); marginEnd = dp(3) })
        }
        // If gewaehlt matches no key, no button starts highlighted.
        markiere(gewaehlt)
        // Same rule as in zeile: a divider only if the card already has rows.
        if (karte.childCount > 0) karte.addView(trenner())
        karte.addView(zeile, voll())
    }

    /** Flacher, randloser Textknopf. */
    fun knopfText(t: String, farbe: Int = Farben.akzent, aktion: () -> Unit) =
        Button(c, null, android.R.attr.borderlessButtonStyle).apply {
        text = t
        // Keeps the label's casing instead of the style's capitals.
        isAllCaps = false
        setTextColor(farbe)
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setOnClickListener { aktion() }
    }

    /** Großes Aktionsfeld, standardmäßig in der Akzentfarbe. */
    fun grosserKnopf(t: String, farbe: Int = Farben.akzent, aktion: () -> Unit) = TextView(c).apply {
        text = t
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTypeface(typeface, Typeface.BOLD)
        // The text stays dark whatever farbe is passed.
        setTextColor(0xFF001018.toInt())
        background = rund(farbe, 14)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        isClickable = true
        isFocusable = true
        setOnClickListener { aktion() }
    }

    /** Kompakter, eingefärbter Symbolknopf (44 dp) mit Beschreibung und Tooltip. */
    fun symbolKnopf(id: Int, name: String, farbe: Int = Farben.akzent,
                    inset: Int = 22, aktion: () -> Unit) = ImageButton(c, null,
                        android.R.attr.borderlessButtonStyle).apply {
        setImageResource(id)
        imageTintList = ColorStateList.valueOf(farbe)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Padding centers the icon in 44 dp: inset 22 gives 11 dp per side. Integer division
        // makes inset 21 also give 11 dp per side.
        setPadding(dp((44 - inset) / 2), dp((44 - inset) / 2),
            dp((44 - inset) / 2), dp((44 - inset) / 2))
        contentDescription = name
        tooltipText = name
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        setOnClickListener { aktion() }
    }

    /** Einzeiliges Textfeld mit abgerundetem, flachem Hintergrund. */
    fun eingabe(wert: String, hinweis: String = "", uri: Boolean = false) =
        EditText(c).apply {
        setText(wert)
        this.hint = hinweis
        setTextColor(Farben.textHell)
        setHintTextColor(Farben.textGedimmt)
        // The textSize property is in sp.
        textSize = 16f
        setSingleLine(true)
        background = rund(Farben.flaeche, 10)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // Only uri switches to the URI keyboard variant; otherwise the default input type stays.
        if (uri) inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_URI
    }

    /** Aktion mit Bestätigung; gefährliche Aktionen bekommen die Fehlerfarbe. */
    fun frage(titel: String, text: String?, ja: String,
              nein: String = Texte.get("knopf.abbrechen"),
              destruktiv: Boolean = false, aktion: () -> Unit) {
        AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog_Alert).apply {
            setTitle(titel)
            text?.let { setMessage(it) }
            setPositiveButton(ja) { _, _ -> aktion() }
            // A null listener means the negative button only closes the dialog.
            setNegativeButton(nein, null)
        }.create().apply {
            // Coloring runs when the dialog is shown, after it has set up its buttons.
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    if (destruktiv) Farben.fehler else Farben.akzent)
                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Farben.akzent)
            }
        }.show()
    }

    /** Hinweis mit bis zu drei Knöpfen (positiv, negativ, neutral); Zurück oder daneben ruft [beiAbbruch]. */
    fun hinweisDialog(titel: String, text: String,
                      knoepfe: List<Pair<String, () -> Unit>>, beiAbbruch: () -> Unit = {}) {
        AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(titel).setMessage(text).apply {
                // List position picks the button role: 0 positive, 1 negative, 2 neutral. Further
                // entries are ignored, and an empty list shows no buttons.
                knoepfe.getOrNull(0)?.let { (t, a) -> setPositiveButton(t) { _, _ -> a() } }
                knoepfe.getOrNull(1)?.let { (t, a) -> setNegativeButton(t) { _, _ -> a() } }
                knoepfe.getOrNull(2)?.let { (t, a) -> setNeutralButton(t) { _, _ -> a() } }
            }.setOnCancelListener { beiAbbruch() }.create().apply {
                setOnShowListener {
                    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                        AlertDialog.BUTTON_NEUTRAL).forEach { getButton(it)?.setTextColor(Farben.akzent) }
                }
            }.show()
    }
}
