/*
 * Builds the settings overview and every sheet reachable from it, as an extension function on
 * MainActivity plus private helpers that all take the activity as `a`. Each page is opened through
 * a.blaetter.zeige, which is given a title lambda and a builder that fills a LinearLayout `l`
 * using the a.ui helpers. Switches and choices write straight into shared setting objects such as
 * Einst, Vorleser, Werbeblocker and Vorlieben. The summary helpers read those same fields to
 * produce the subtitle lines on the overview rows. Pages whose layout depends on what they change
 * call a.blaetter.aktualisiere() right after the change. The per-store delete buttons and the
 * delete-everything row ask for confirmation via a.ui.frage before anything is cleared.
 */
package com.calmelin.nemo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// MARK: - Die feste Einstellungen-Seite

// MARK: - Übersicht

fun MainActivity.zeigeEinstellungen() {
    val a = this
    // The close callback sets itself back to null before calling neuAufbauenWennNoetig, so it
    // fires once for this opening of the settings and does not linger for later sheets.
    a.blaetter.beiZu = { a.blaetter.beiZu = null; a.neuAufbauenWennNoetig() }
    // Every page passes its title as a lambda rather than a finished string, so the text is looked
    // up in Texte whenever the lambda is evaluated, not fixed at the moment the sheet opens.
    a.blaetter.zeige({ Texte.get("einst.titel") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            a.ui.zeile(g, Texte.get("einst.sprache"), Texte.name(Einst.angezeigteSprache),
                symbol = R.drawable.nemo_globus) { zeigeSprachen(a) }
            // Each overview row shows a live summary computed when the overview is built, here
            // from darstellungKurz(); the tapped row opens the matching sub-page.
            a.ui.zeile(g, Texte.get("einst.gruppeDarstellung"), darstellungKurz(),
                symbol = R.drawable.nemo_text) { zeigeDarstellung(a) }
            a.ui.zeile(g, Texte.get("sehen.titel"), sehenKurz(),
                symbol = R.drawable.nemo_auge) { zeigeSehen(a) }
            a.ui.zeile(g, Texte.get("einst.gruppeSchutz"), schutzKurz(),
                symbol = R.drawable.nemo_schild) { zeigeSchutz(a) }
            // The search subtitle counts entries per tier, e.g. 3 preferred and 1 hidden fields
            // give the two labels followed by ": 3 · " and ": 1".
            a.ui.zeile(g, Texte.get("einst.gruppeSuche"),
                "${Texte.get("vorliebe.bevorzugt")}: ${Vorlieben.liste(Vorlieben.Stufe.BEVORZUGT).size} · " +
                "${Texte.get("vorliebe.ausgeblendet")}: ${Vorlieben.liste(Vorlieben.Stufe.AUSGEBLENDET).size}",
                symbol = R.drawable.nemo_lupe) { zeigeSucheEinst(a) }
            // Only when the scroll brake is on does the subtitle carry the minutes, with {count}
            // replaced by Einst.scrollMinuten, e.g. 30; otherwise it shows the "off" label.
            a.ui.zeile(g, Texte.get("einst.wohlbefinden"),
                "${Texte.get("bremse.titel")}: ${
                    if (Einst.scrollBremse) Texte.get("bremse.minuten").replace("{count}", Einst.scrollMinuten.toString())
                    else Texte.get("sehen.aus")
                }", symbol = R.drawable.nemo_verlauf) { zeigeWohlbefinden(a) }
            a.ui.zeile(g, Texte.get("einst.gruppeDaten"), Texte.get("einst.nurGeraet"),
                symbol = R.drawable.nemo_schloss) { zeigeDaten(a) }
            // version(a) is read from the package manager each time the overview is built.
            a.ui.zeile(g, Texte.get("einst.ueber"), "${Texte.get("einst.version")} ${version(a)}",
                symbol = R.drawable.nemo_lesen) { zeigeUeber(a) }
        }
        // The second section has no header, only a footer, and holds the two rows that lead to the
        // sharing and support pages.
        a.ui.abschnitt(l, fuss = Texte.get("einst.kopf")).let { g ->
            a.ui.zeile(g, Texte.get("empfehlen.titel"), symbol = R.drawable.nemo_teilen) { zeigeNemoTeilen(a) }
            a.ui.zeile(g, Texte.get("unterstuetzen.titel"), symbol = R.drawable.nemo_herz) { zeigeUnterstuetzen(a) }
        }
    }
}

/**
 * Encodes text as a square QR bitmap of groesse by groesse pixels, with a two-module quiet zone
 * and error-correction level M passed as ZXing hints.
 */
private fun qrBild(text: String, groesse: Int): Bitmap {
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, groesse, groesse,
        mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    )
    // The BitMatrix is read in row-major order, so index i maps to column i % groesse and row i /
    // groesse; with groesse 600, i = 601 is column 1, row 1.
    val pixel = IntArray(groesse * groesse) { i ->
        if (matrix.get(i % groesse, i / groesse)) Color.BLACK else Color.WHITE
    }
    // This createBitmap overload builds the bitmap directly from the colour array, with one ARGB
    // int per pixel.
    return Bitmap.createBitmap(pixel, groesse, groesse, Bitmap.Config.ARGB_8888)
}

private fun zeigeNemoTeilen(a: MainActivity) {
    // true: Android gewählt, false: iPhone
    var android = true
    // The local var `android` is captured by both zeichne() and the share button, so every tap
    // reads the platform chosen most recently.
    a.blaetter.zeige({ Texte.get("empfehlen.titel") }, emptyList(), false) { l ->
        l.gravity = Gravity.CENTER_HORIZONTAL
        val wahl = a.ui.waagerecht().apply {
            background = a.ui.rund(Farben.karte, 10)
            setPadding(a.ui.dp(3), a.ui.dp(3), a.ui.dp(3), a.ui.dp(3))
        }
        val bild = ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = a.ui.rund(Color.WHITE, 16)
            setPadding(a.ui.dp(10), a.ui.dp(10), a.ui.dp(10), a.ui.dp(10))
        }
        // Button order matters: index 0 is iPhone and index 1 is Android, and both the click
        // handler and zeichne() rely on that order.
        val knoepfe = listOf("iPhone", "Android").map { wort ->
            a.ui.text(wort, 15f, Farben.text, fett = true).apply {
                gravity = Gravity.CENTER
                setPadding(a.ui.dp(22), a.ui.dp(8), a.ui.dp(22), a.ui.dp(8))
            }
        }
        // Redraws both the toggle and the QR image from the current `android` value, and generates
        // a fresh 600-pixel QR code on every call.
        fun zeichne() {
            knoepfe.forEachIndexed { i, knopf ->
                val an = (i == 1) == android
                knopf.background = if (an) a.ui.rund(Farben.akzent, 8) else null
                knopf.setTextColor(if (an) Color.WHITE else Farben.text)
            }
            bild.setImageBitmap(
                if (android) qrBild("https://downloads.example/app.apk", 600)
                else qrBild("https://apps.apple.com/app/id0000000000", 600)
            )
        }
        val reihe = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        reihe.topMargin = a.ui.dp(24)
        knoepfe.forEachIndexed { i, knopf ->
            knopf.setOnClickListener { android = i == 1; zeichne() }
            wahl.addView(knopf)
        }
        l.addView(wahl, reihe)
        // The image view is fixed at 240 dp square, and FIT_CENTER scales the 600-pixel bitmap
        // into it.
        val groesse = a.ui.dp(240)
        l.addView(bild, LinearLayout.LayoutParams(groesse, groesse).apply { topMargin = a.ui.dp(20) })
        // The first draw happens only after both views exist, so the initial state shows Android
        // highlighted with its code.
        zeichne()
        l.addView(a.ui.text(Texte.get("empfehlen.hinweis"), 16f, Farben.text).apply {
            gravity = Gravity.CENTER
            setPadding(a.ui.dp(12), a.ui.dp(24), a.ui.dp(12), a.ui.dp(24))
        }, a.ui.voll())
        // Teilt den Link der gewählten Plattform.
        l.addView(
            a.ui.grosserKnopf(Texte.get("teilen.titel")) {
                // The share target is picked at tap time from the same flag that selects the QR
                // code.
                a.teile(if (android) "https://downloads.example/app.apk"
                    else "https://apps.apple.com/app/id0000000000")
            }, a.ui.voll()
        )
    }
}

/**
 * Shows two paragraphs of text, a bank-details block whose values the user can select, and a
 * button that copies the account number.
 */
private fun zeigeUnterstuetzen(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("unterstuetzen.titel") }, emptyList(), false) { l ->
        l.addView(a.ui.text(Texte.get("unterstuetzen.text1"), 16f, Farben.text).apply {
            setPadding(a.ui.dp(6), a.ui.dp(16), a.ui.dp(6), 0)
        }, a.ui.voll())
        l.addView(a.ui.text(Texte.get("unterstuetzen.text2"), 16f, Farben.text).apply {
            setPadding(a.ui.dp(6), a.ui.dp(12), a.ui.dp(6), 0)
        }, a.ui.voll())

        // The detail rows go into their own padded vertical container, which is then added to the
        // section at full width.
        a.ui.abschnitt(l, Texte.get("unterstuetzen.bank")).let { g ->
            a.ui.senkrecht().apply { setPadding(a.ui.dp(12), a.ui.dp(12), a.ui.dp(12), a.ui.dp(12)) }.also { daten ->
                unterstuetzenZeile(daten, a, "IBAN", "DE00 0000 0000 0000 0000 00")
                unterstuetzenZeile(daten, a, "BIC", "BANKDEFFXXX")
                unterstuetzenZeile(daten, a, Texte.get("unterstuetzen.empfaenger"), "Musterfirma")
            }.let { g.addView(it, a.ui.voll()) }
        }
        l.addView(a.ui.grosserKnopf(Texte.get("unterstuetzen.kopieren")) {
            // The copied value is the same account string shown in the row, but with spaces
            // stripped, so it pastes as one unbroken token; a short toast confirms the copy.
            a.kopiere("DE00 0000 0000 0000 0000 00".replace(" ", ""))
            Toast.makeText(a, Texte.get("unterstuetzen.kopiert"), Toast.LENGTH_SHORT).show()
        }, a.ui.voll().also { it.topMargin = a.ui.dp(20) })
    }
}

/**
 * Adds one "title: value" line in a monospace font, so the characters of account numbers line up.
 * The text can be selected, and its direction is forced to left-to-right so the value keeps its
 * order even in a right-to-left layout.
 */
private fun unterstuetzenZeile(daten: LinearLayout, a: MainActivity, titel: String, wert: String) {
    a.ui.text("$titel: $wert", 16f, Farben.textHell).apply {
        typeface = Typeface.MONOSPACE
        setTextIsSelectable(true)
        textDirection = View.TEXT_DIRECTION_LTR
        setPadding(0, a.ui.dp(3), 0, a.ui.dp(3))
    }.also { daten.addView(it, a.ui.voll()) }
}

/**
 * Returns "versionName (versionCode)", e.g. "2.1 (45)".
 */
private fun version(a: MainActivity): String {
    val info = a.packageManager.getPackageInfo(a.packageName, 0)
    // On API 28 and above the long version code is used; older releases only offer the int
    // versionCode, which is widened to Long.
    val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    return "${info.versionName} ($code)"
}

/**
 * Joins the theme, the simple mode when it is on, and the start-page style with " · ". For
 * example, "dunkel" with simple mode on and "ordner" gives the dark label, the simple label and
 * "start page: folders". Any darstellung other than "dunkel" counts as standard.
 */
private fun darstellungKurz(): String {
    val teile = mutableListOf(Texte.get(if (Einst.darstellung == "dunkel") "einst.dunkel" else "einst.standard"))
    if (Einst.einfach) teile.add(Texte.get("einfach.titel"))
    teile.add("${Texte.get("einst.startseite")}: ${Texte.get("start." + Einst.startLesezeichen)}")
    return teile.joinToString(" · ")
}

private fun sehenKurz(): String {
    val aktiv = mutableListOf<String>()
    if (Einst.seitenDunkel) aktiv.add(Texte.get("dunkel.titel"))
    // The filter value doubles as a text key suffix, so "graustufen" looks up "sehen.graustufen",
    // the same key zeigeSehen uses for that choice.
    if (Einst.farbfilter != "aus") aktiv.add(Texte.get("sehen.${Einst.farbfilter}"))
    if (Einst.leseschrift) aktiv.add(Texte.get("sehen.leseschrift"))
    if (Einst.zeilenabstand) aktiv.add(Texte.get("sehen.zeilenabstand"))
    if (Einst.ablenkungsfrei) aktiv.add(Texte.get("fokus.titel"))
    // Reading speed appears only when it differs from NORMAL, named through the tempo's kurz key.
    if (Vorleser.tempo != Vorleser.Tempo.NORMAL)
        aktiv.add("${Texte.get("tempo.titel")}: ${Texte.get("tempo." + Vorleser.tempo.kurz)}")
    // When nothing in the list is active, a single "all off" label replaces the joined list.
    return if (aktiv.isEmpty()) Texte.get("einst.allesAus") else aktiv.joinToString(" · ")
}

private fun schutzKurz(): String {
    // Nennt die Blockerstufe und wie viele der fünf Schutzschalter an sind.
    val schutz = listOf(
        Einst.cookieAblehnen, Einst.formularMarkieren, Einst.sparen,
        Einst.trickErkennung, Einst.preisverlauf
    )
    // With cookie rejection and saving on and the other three off, `an` is 2.
    val an = schutz.count { it }
    // {gesamt} is written as the literal 5, which matches the five switches listed above; adding a
    // switch means changing both.
    return "${Texte.get("blocker." + Werbeblocker.stufe.kurz)} · " +
        Texte.get("schutz.anzahl").replace("{count}", an.toString()).replace("{gesamt}", "5")
}

// MARK: - Unterseiten

private fun zeigeSprachen(a: MainActivity) {
    // Lists the languages in Texte.reihenfolge order, each named by Texte.name, with a check mark
    // on the one in Einst.angezeigteSprache.
    a.blaetter.zeige({ Texte.get("einst.sprache") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            Texte.reihenfolge.forEach { kuerzel ->
                val an = Einst.angezeigteSprache == kuerzel
                a.ui.zeile(g, Texte.name(kuerzel),
                    trailing = if (an) a.ui.symbol(R.drawable.nemo_haken, Farben.akzent, 18) else null) {
                    // The tap writes Einst.sprache, while the check mark is read from
                    // Einst.angezeigteSprache; the sheet is then refreshed so the marks and texts
                    // are drawn again.
                    Einst.sprache = kuerzel
                    a.blaetter.aktualisiere()
                }
            }
        }
    }
}

/**
 * Theme and address-bar position, simple mode, and start-page bookmark style, each written
 * straight to Einst when changed.
 */
private fun zeigeDarstellung(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.gruppeDarstellung") }, emptyList(), false) { l ->
        a.ui.abschnitt(l, kopf = Texte.get("einst.aussehen")).let { g ->
            a.ui.auswahl(g, listOf(
                "standard" to Texte.get("einst.standard"), "dunkel" to Texte.get("einst.dunkel")
            ), Einst.darstellung) { Einst.darstellung = it }

            a.ui.schalter(g, Texte.get("adressleiste.unten"), null, isOn = Einst.adressleisteUnten) {
                Einst.adressleisteUnten = it
            }
        }

        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("einfach.titel"), Texte.get("einfach.hinweis"), isOn = Einst.einfach) {
                Einst.einfach = it
            }
        }

        a.ui.abschnitt(l, kopf = Texte.get("einst.startseite")).let { g ->
            g.addView(a.ui.text(Texte.get("start.lesezeichen"), 16f).apply {
                setPadding(a.ui.dp(12), a.ui.dp(12), a.ui.dp(12), 0)
            })
            // The keys "kacheln", "ordner" and "aus" are stored as-is in Einst.startLesezeichen,
            // and darstellungKurz builds its label from the same "start." prefix.
            a.ui.auswahl(g, listOf("kacheln", "ordner", "aus").map { it to Texte.get("start." + it) },
                Einst.startLesezeichen) { Einst.startLesezeichen = it }

            // Opens the bookmark editor as a further sheet from within this page.
            a.ui.zeile(g, Texte.get("lesezeichen.bearbeiten")) { a.zeigeLesezeichenBearbeiten() }
        }
    }
}

/**
 * Collects the page-darkening, colour filter, reading font, line spacing, focus mode and
 * read-aloud speed controls; each change is written to its setting at once.
 */
private fun zeigeSehen(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("sehen.titel") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("dunkel.titel"), Texte.get("dunkel.hinweis"), isOn = Einst.seitenDunkel) {
                Einst.seitenDunkel = it
            }
        }

        a.ui.abschnitt(l, kopf = Texte.get("sehen.farbfilter")).let { g ->
            a.ui.auswahl(g, listOf("aus", "graustufen", "kontrast", "rotgruen").map {
                it to Texte.get("sehen." + it)
            }, Einst.farbfilter) { Einst.farbfilter = it }
        }

        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("sehen.leseschrift"), Texte.get("sehen.leseschriftHinweis"),
                isOn = Einst.leseschrift) { Einst.leseschrift = it }
            a.ui.schalter(g, Texte.get("sehen.zeilenabstand"), Texte.get("sehen.zeilenabstandHinweis"),
                isOn = Einst.zeilenabstand) { Einst.zeilenabstand = it }
        }

        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("fokus.titel"), Texte.get("fokus.hinweis"),
                isOn = Einst.ablenkungsfrei) { Einst.ablenkungsfrei = it }
        }

        // Choices come from Vorleser.Tempo.entries keyed by kurz. The selected key is mapped back
        // with first, which finds an entry as long as the offered keys are the entries' own kurz
        // values and those are unique.
        a.ui.abschnitt(l, kopf = Texte.get("tempo.titel"), fuss = Texte.get("tempo.hinweis")).let { g ->
            a.ui.auswahl(g, Vorleser.Tempo.entries.map { it.kurz to Texte.get("tempo." + it.kurz) },
                Vorleser.tempo.kurz) {
                // The tempo is changed through Vorleser.setzeTempo rather than by assigning
                // Vorleser.tempo.
                Vorleser.setzeTempo(Vorleser.Tempo.entries.first { t -> t.kurz == it })
            }
        }
    }
}

/**
 * The blocker level comes first, then the five protection switches that schutzKurz counts, split
 * into a browsing section and a shopping section.
 */
private fun zeigeSchutz(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.gruppeSchutz") }, emptyList(), false) { l ->
        a.ui.abschnitt(l, kopf = Texte.get("blocker.titel"), fuss = Texte.get("blocker.hinweis")).let { g ->
            a.ui.auswahl(g, Werbeblocker.Stufe.entries.map {
                it.kurz to Texte.get("blocker." + it.kurz)
            }, Werbeblocker.stufe.kurz) {
                // As with the tempo, the chosen kurz key is mapped back to its Werbeblocker.Stufe
                // entry and assigned.
                Werbeblocker.stufe = Werbeblocker.Stufe.entries.first { s -> s.kurz == it }
            }
        }

        a.ui.abschnitt(l, Texte.get("schutz.surfen")).let { g ->
            a.ui.schalter(g, Texte.get("cookie.titel"), Texte.get("cookie.hinweis"), isOn = Einst.cookieAblehnen) {
                Einst.cookieAblehnen = it
            }
            a.ui.schalter(g, Texte.get("formular.titel"), Texte.get("formular.hinweis"),
                isOn = Einst.formularMarkieren) { Einst.formularMarkieren = it }
            a.ui.schalter(g, Texte.get("sparen.titel"), Texte.get("sparen.hinweis"), isOn = Einst.sparen) {
                Einst.sparen = it
            }
        }

        a.ui.abschnitt(l, Texte.get("schutz.einkaufen")).let { g ->
            a.ui.schalter(g, Texte.get("tricks.titel"), Texte.get("tricks.hinweis"),
                isOn = Einst.trickErkennung) { Einst.trickErkennung = it }
            a.ui.schalter(g, Texte.get("preis.titel"), Texte.get("preis.hinweis"),
                isOn = Einst.preisverlauf) { Einst.preisverlauf = it }
        }
    }
}

/**
 * Holds the network search suggestion switch and a row that shows the preference count and opens
 * the preference list.
 */
private fun zeigeSucheEinst(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.gruppeSuche") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("vorschlag.netz"), Texte.get("vorschlag.netzHinweis"),
                isOn = Einst.suchvorschlaege) { Einst.suchvorschlaege = it }
        }

        a.ui.abschnitt(l, fuss = Texte.get("suche.hinweis")).let { g ->
            a.ui.zeile(g, Texte.get("vorliebe.titel"), trailing = a.ui.text(
                Vorlieben.eintraege.size.toString(), 15f, Farben.textGedimmt
            )) { zeigeVorlieben(a) }
        }
    }
}

/**
 * Shows the saved preferred and hidden fields grouped by tier, each with a delete button.
 */
private fun zeigeVorlieben(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("vorliebe.titel") }, emptyList(), false) { l ->
        if (Vorlieben.eintraege.isEmpty()) {
            a.ui.abschnitt(l, fuss = Texte.get("vorliebe.hinweis")).let { g ->
                a.ui.zeile(g, Texte.get("vorliebe.leer"), rang = Farben.textGedimmt)
            }
            return@zeige
        }
        listOf(Vorlieben.Stufe.BEVORZUGT to Texte.get("vorliebe.bevorzugt"),
            Vorlieben.Stufe.AUSGEBLENDET to Texte.get("vorliebe.ausgeblendet")).forEach { (stufe, titel) ->
            val liste = Vorlieben.liste(stufe)
            // A tier with no fields gets no section at all, so a list with only hidden fields
            // shows one section.
            if (liste.isEmpty()) return@forEach
            a.ui.abschnitt(l, titel).let { g ->
                liste.forEach { feld ->
                    a.ui.zeile(g, feld,
                        symbol = if (stufe == Vorlieben.Stufe.BEVORZUGT) R.drawable.nemo_stern_voll
                            else R.drawable.nemo_auge,
                        symbolRang = if (stufe == Vorlieben.Stufe.BEVORZUGT) Farben.favorit else Farben.textGedimmt,
                        trailing = a.ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte.get("daten.loeschen"),
                            Farben.textGedimmt, 16) {
                            // The field is removed without a confirmation dialog, and the refresh
                            // drops its row; once the last entry is gone, the empty-state branch
                            // runs instead.
                            Vorlieben.entferne(feld)
                            a.blaetter.aktualisiere()
                        })
                }
            }
        }
        l.addView(a.ui.text(Texte.get("vorliebe.hinweis"), 13f, Farben.textGedimmt).apply {
            setPadding(a.ui.dp(6), a.ui.dp(8), a.ui.dp(6), 0)
        })
    }
}

/**
 * The minute choices exist only while the scroll brake is on.
 */
private fun zeigeWohlbefinden(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.wohlbefinden") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            a.ui.schalter(g, Texte.get("bremse.titel"), Texte.get("bremse.hinweis"),
                isOn = Einst.scrollBremse) {
                Einst.scrollBremse = it
                // Toggling refreshes the sheet so the minutes section below is added or removed to
                // match the new switch state.
                a.blaetter.aktualisiere()
            }
        }

        if (Einst.scrollBremse) {
            a.ui.abschnitt(l, kopf = Texte.get("bremse.nach")).let { g ->
                a.ui.auswahl(g, listOf(15, 30, 45, 60).map {
                    it.toString() to Texte.get("bremse.minuten").replace("{count}", it.toString())
                }, Einst.scrollMinuten.toString()) { Einst.scrollMinuten = it.toInt() }
            }
        }
    }
}

/**
 * Groups the consent list, per-store delete rows, remembered site permissions, and a static list
 * of connection descriptions.
 */
private fun zeigeDaten(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.gruppeDaten") }, emptyList(), false) { l ->
        a.ui.abschnitt(l, fuss = Texte.get("daten.kopf")).let { g ->
            a.ui.zeile(g, Texte.get("zustimmung.titel"), trailing = a.ui.text(
                Einwilligungen.eintraege.size.toString(), 15f, Farben.textGedimmt
            )) { zeigeEinwilligungen(a) }
        }

        a.ui.abschnitt(l, Texte.get("daten.titel")).let { g ->
            fun datenBereich(titel: String, anzahl: Int?, fuss: String? = null, loeschen: () -> Unit) {
                // A count of 0 dims the button and disables it. A null count, meaning the count is
                // unknown, leaves the button active, since null != 0.
                val knopf = a.ui.knopfText(Texte.get("daten.loeschen"),
                    if (anzahl == 0) Farben.textGedimmt else Farben.akzent) {
                    a.ui.frage(Texte.get("verlauf.loeschenFrage"), titel,
                        Texte.get("daten.loeschen"), destruktiv = true) {
                        loeschen()
                        a.blaetter.aktualisiere()
                    }
                }.apply { isEnabled = anzahl != 0 }
                // Anzahl (falls bekannt) neben dem Löschknopf
                val trailing = a.ui.waagerecht()
                // Only known counts are shown; website data passes null, so its row carries the
                // button alone.
                if (anzahl != null) trailing.addView(a.ui.text(anzahl.toString(), 15f, Farben.textGedimmt))
                trailing.addView(knopf)
                a.ui.zeile(g, titel, fuss, trailing = trailing)
            }
            // Each call pairs a store's current size with its clear function, and these sizes are
            // read once when the page is built.
            datenBereich(Texte.get("verlauf.titel"), Datenbank.verlaufAnzahl()) { Datenbank.loescheVerlaufAlles() }
            datenBereich(Texte.get("suche.letzte"), LetzteSuchen.liste.size) { LetzteSuchen.loescheAlle() }
            datenBereich(Texte.get("vorliebe.titel"), Vorlieben.eintraege.size) { Vorlieben.loescheAlle() }
            datenBereich(Texte.get("lesezeichen.titel"), Datenbank.lesezeichen().size) { Datenbank.loescheLesezeichenAlle() }
            datenBereich(Texte.get("downloads.titel"), Downloads.eintraege.size) { Downloads.loescheAlle() }
            datenBereich(Texte.get("offline.titel"), Offline.eintraege.size) { Offline.loescheAlle() }
            datenBereich(Texte.get("zitat.titel"), Zitate.liste.size) { Zitate.loescheAlle() }
            datenBereich(Texte.get("preis.verlauf"), Preise.produkte.size) { Preise.loescheAlle() }
            datenBereich(Texte.get("waechter.titel"), Waechter.liste.size) { Waechter.loescheAlle() }
            datenBereich(Texte.get("zustimmung.titel"), Einwilligungen.eintraege.size) { Einwilligungen.loescheAlle() }
            // Website data has no count but does have an explanatory footer.
            datenBereich(Texte.get("daten.websitedaten"), null,
                Texte.get("daten.websitedatenHinweis")) { Websitedaten.loescheAlle() }

            // Delete everything asks once, clears all eleven stores listed above in the same
            // order, and then refreshes a single time.
            a.ui.zeile(g, Texte.get("daten.alles"), rang = Farben.fehler) {
                a.ui.frage(Texte.get("verlauf.loeschenFrage"), Texte.get("daten.alles"),
                    Texte.get("daten.loeschen"), destruktiv = true) {
                    Datenbank.loescheVerlaufAlles()
                    LetzteSuchen.loescheAlle()
                    Vorlieben.loescheAlle()
                    Datenbank.loescheLesezeichenAlle()
                    Downloads.loescheAlle()
                    Offline.loescheAlle()
                    Zitate.loescheAlle()
                    Preise.loescheAlle()
                    Waechter.loescheAlle()
                    Einwilligungen.loescheAlle()
                    Websitedaten.loescheAlle()
                    a.blaetter.aktualisiere()
                }
            }
        }

        // Berechtigungen.gemerkt maps each host to its roles and their allowed flags. Entries here
        // are removed host by host, without a confirmation.
        a.ui.abschnitt(l, Texte.get("berechtigungen.titel")).let { g ->
            val gemerkt = Berechtigungen.gemerkt
            if (gemerkt.isEmpty())
                a.ui.zeile(g, Texte.get("berechtigungen.leer"), rang = Farben.textGedimmt)
            // Hosts and their roles are sorted, so rows appear in a stable order. An empty map
            // produces only the dimmed "none" row.
            gemerkt.keys.sorted().forEach { host ->
                val erlaubt = gemerkt[host].orEmpty()
                // A role counts as allowed only when its value is exactly true, so false and a
                // missing value both show as blocked; for example, {a=true, b=false} gives "a:
                // allowed · b: blocked" using each role's display name.
                val zeile = erlaubt.keys.sorted().joinToString(" · ") { rolle ->
                    val status = if (erlaubt[rolle] == true) "perm.erlaubt" else "perm.blockiert"
                    "${Berechtigungen.name(rolle)}: ${Texte.get(status)}"
                }
                a.ui.zeile(g, host, zeile, trailing = a.ui.symbolKnopf(
                    R.drawable.nemo_papierkorb, Texte.get("daten.loeschen"), Farben.textGedimmt, 16
                ) { Berechtigungen.vergiss(host); a.blaetter.aktualisiere() })
            }
        }

        // Four fixed description rows with no tap action, under a header and footer.
        a.ui.abschnitt(l, Texte.get("verbindungen.titel"), Texte.get("verbindungen.sonst")).let { g ->
            listOf("verbindungen.suche", "verbindungen.produkte", "verbindungen.waechter",
                "verbindungen.links").forEach { a.ui.zeile(g, Texte.get(it)) }
        }
    }
}

/**
 * Lists each recorded consent by its basis with the formatted date it was given, plus a withdraw
 * button.
 */
private fun zeigeEinwilligungen(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("zustimmung.titel") }, emptyList(), false) { l ->
        a.ui.abschnitt(l, fuss = Texte.get("zustimmung.hinweis")).let { g ->
            val eintraege = Einwilligungen.eintraege
            // With no entries, a dimmed empty-state row is shown and the loop adds nothing.
            if (eintraege.isEmpty())
                a.ui.zeile(g, Texte.get("zustimmung.leer"), rang = Farben.textGedimmt)
            eintraege.forEach { eintrag ->
                a.ui.zeile(g, eintrag.basis,
                    Texte.get("zustimmung.am").replace("{datum}", Formatiert.datum(eintrag.datum)),
                    trailing = a.ui.knopfText(Texte.get("zustimmung.zuruecknehmen")) {
                        // Withdrawal is keyed by eintrag.basis and is followed by a refresh, so
                        // the row disappears.
                        Einwilligungen.zuruecknehmen(eintrag.basis)
                        a.blaetter.aktualisiere()
                    })
            }
        }
    }
}

/**
 * Shows the version again, links to the imprint and privacy pages, and a dimmed row for the
 * location data source.
 */
private fun zeigeUeber(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.ueber") }, emptyList(), false) { l ->
        a.ui.abschnitt(l).let { g ->
            a.ui.zeile(g, Texte.get("einst.version"), trailing =
                a.ui.text(version(a), 15f, Farben.textGedimmt)
            )
            a.ui.zeile(g, Texte.get("einst.impressum")) { zeigeImpressum(a) }
            a.ui.zeile(g, Texte.get("einst.datenschutz")) { zeigeDatenschutz(a) }
        }

        a.ui.abschnitt(l).let { g ->
            a.ui.zeile(g, Texte.get("standort.quelle"), rang = Farben.textGedimmt) {
                // All sheets are closed before the source address is opened, so the page is not
                // left hidden behind open sheets.
                a.blaetter.alleZu()
                a.oeffne("https://db-ip.com")
            }
        }
    }
}

// MARK: - Rechtliches

private fun anschrift(a: MainActivity, l: LinearLayout, kopf: String?) {
    // Builds a section with fixed provider details in a padded column. The first line is bold, and
    // every line can be selected so it can be copied.
    a.ui.abschnitt(l, kopf).let { g ->
        a.ui.senkrecht().apply { setPadding(a.ui.dp(12), a.ui.dp(12), a.ui.dp(12), a.ui.dp(12)) }.also { daten ->
            daten.addView(a.ui.text("Musterfirma", 17f, Farben.textHell, fett = true).apply {
                setTextIsSelectable(true)
            })
            // Rechtliches.land is appended as the last address line.
            listOf("Max Mustermann", "Musterstraße 1", "12345 Musterstadt", Rechtliches.land).forEach {
                daten.addView(a.ui.text(it, 16f, Farben.textHell).apply { setTextIsSelectable(true) })
            }
        }.let { g.addView(it, a.ui.voll()) }
    }
}

/**
 * Standard legal text block: a titled section holding one padded, selectable paragraph at full
 * width.
 */
private fun textAbschnitt(a: MainActivity, l: LinearLayout, kopf: String, text: String) {
    a.ui.abschnitt(l, kopf).let { g ->
        g.addView(a.ui.text(text, 16f, Farben.textHell).apply {
            setPadding(a.ui.dp(12), a.ui.dp(12), a.ui.dp(12), a.ui.dp(12))
            setTextIsSelectable(true)
        }, a.ui.voll())
    }
}

private fun rechtsFuss(a: MainActivity, l: LinearLayout) {
    l.addView(a.ui.text("${Texte.get("recht.verbindlich")}\n© 2026 Musterfirma", 13f,
        Farben.textGedimmt).apply { setPadding(a.ui.dp(6), a.ui.dp(16), a.ui.dp(6), 0) })
}

/**
 * The imprint page: provider address, contact rows, tax details, responsible person, dispute
 * resolution and liability texts, and the shared footer.
 */
private fun zeigeImpressum(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.impressum") }, emptyList(), false) { l ->
        anschrift(a, l, Texte.get("recht.anbieter"))

        a.ui.abschnitt(l, Texte.get("einst.kontakt")).let { g ->
            a.ui.zeile(g, Texte.get("recht.telefon"), trailing =
                a.ui.text("01234 – 5678900", 15f, Farben.akzent)
            ) {
                // The dial intent only opens the dialer with the number filled in; if no app can
                // take it, the exception is caught and the tap does nothing.
                try {
                    a.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+4912345678900")))
                } catch (e: Exception) {}
            }
            a.ui.zeile(g, Texte.get("recht.email"), trailing =
                a.ui.text("kontakt@firma.example", 14f, Farben.akzent).apply { isSingleLine = true }
            ) {
                // If no app handles the mailto intent, the address is copied to the clipboard
                // instead.
                try {
                    a.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:kontakt@firma.example")))
                } catch (e: Exception) { a.kopiere("kontakt@firma.example") }
            }
        }

        textAbschnitt(a, l, Texte.get("recht.steuer"), Texte.get("recht.steuerText"))
        anschrift(a, l, Texte.get("recht.verantwortlich"))
        textAbschnitt(a, l, Texte.get("recht.schlichtung"), Texte.get("recht.schlichtungText"))
        textAbschnitt(a, l, Texte.get("recht.haftung"), Texte.get("recht.haftungText"))
        rechtsFuss(a, l)
    }
}

/**
 * The privacy page: a short summary, the controller's details, then one text section per topic in
 * a fixed order, the date of the current version, and the shared footer.
 */
private fun zeigeDatenschutz(a: MainActivity) {
    a.blaetter.zeige({ Texte.get("einst.datenschutz") }, emptyList(), false) { l ->
        textAbschnitt(a, l, Texte.get("ds.kurz"), Texte.get("ds.kurzText"))

        a.ui.abschnitt(l).let { g ->
            g.addView(a.ui.text(Texte.get("ds.verantwortlichText"), 16f).apply {
                setPadding(a.ui.dp(12), a.ui.dp(12), a.ui.dp(12), 0)
            })
        }
        // The address block is reused here without a header, so it follows the controller
        // paragraph directly.
        anschrift(a, l, null)
        l.addView(a.ui.text("kontakt@firma.example", 16f, Farben.textHell).apply {
            setTextIsSelectable(true)
            setPadding(a.ui.dp(12), a.ui.dp(8), a.ui.dp(12), 0)
        })

        textAbschnitt(a, l, Texte.get("ds.suche"), Texte.get("ds.sucheText"))
        textAbschnitt(a, l, Texte.get("ds.webseiten"), Texte.get("ds.webseitenText"))
        textAbschnitt(a, l, Texte.get("ds.barcode"), Texte.get("ds.barcodeText"))
        textAbschnitt(a, l, Texte.get("waechter.titel"), Texte.get("ds.waechterText"))
        textAbschnitt(a, l, Texte.get("ds.update"), Texte.get("ds.updateText"))

        textAbschnitt(a, l, Texte.get("ds.geraet"), Texte.get("ds.geraetTextAndroid"))
        textAbschnitt(a, l, Texte.get("ds.lokal"), Texte.get("ds.lokalTextAndroid"))
        textAbschnitt(a, l, Texte.get("ds.erlaubnis"), Texte.get("ds.erlaubnisText"))
        textAbschnitt(a, l, Texte.get("ds.rechte"), Texte.get("ds.rechteText"))
        textAbschnitt(a, l, Texte.get("ds.aenderung"), Texte.get("ds.aenderungText"))

        // The {datum} placeholder is filled with Rechtliches.stand, formatted by Formatiert.datum
        // with its second argument set to true.
        l.addView(a.ui.text(Texte.get("ds.stand").replace("{datum}", Formatiert.datum(Rechtliches.stand, true)),
            13f, Farben.textGedimmt).apply { setPadding(a.ui.dp(6), a.ui.dp(16), a.ui.dp(6), 0) })
        rechtsFuss(a, l)
    }
}
