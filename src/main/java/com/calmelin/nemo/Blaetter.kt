/*
 * Builds the overflow menu and the bottom sheets it opens: the site report, reader view,
 * bookmarks, history, downloads, offline copies, quotes, page watchers, link and QR previews,
 * camera results and the intro. Every function is an extension on MainActivity that reads the
 * active tab and global stores, then draws its rows into a sheet opened with blaetter.zeige. State
 * that must survive a redraw of a sheet, such as a search text, a running flag or a step index, is
 * held in locals declared outside the builder lambda. Background work reports back through
 * callbacks that redraw the sheet by the id set in naechsteKennung, which is always assigned
 * before zeige.
 */
package com.calmelin.nemo

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import java.util.Calendar
import java.util.Date
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Main-thread handler. zeigeWer's worker thread uses it to hand the server location back, so the
 * captured variable and the sheet are only changed on the UI thread.
 */
private val haupt = Handler(Looper.getMainLooper())

/**
 * Das Menü als Popup über der unteren Leiste. Einträge mit Unterliste klappen
 * im selben Fenster auf, ein Kopf mit Zurück führt zur Hauptliste.
 */
fun MainActivity.zeigeMenue() {
    // The keyboard is hidden first so it cannot cover the popup that opens from the bottom.
    tastaturWeg()
    val tab = aktiverTab
    // Page-only entries appear only when the tab shows a page with a non-empty address. The start
    // view and an empty address get just the general entries.
    val aufSeite = tab.anzeige == NemoTab.Anzeige.SEITE && tab.adresse.isNotEmpty()
    // Kept null until the popup exists. tu reads it only when an entry is clicked, and by then the
    // popup has been assigned.
    var fenster: PopupWindow? = null
    // Parsed once when the menu opens. It can be null for addresses without a host, and the
    // blocker toggle in the protection sublist is left out in that case.
    val host = Uri.parse(tab.adresse).host

    // Jeder Eintrag schließt zuerst das Menü, bevor er seine Aktion startet —
    // sonst schwebt das Fenster über dem, was sich dahinter öffnet.
    fun tu(aktion: () -> Unit): () -> Unit = {
        fenster?.dismiss()
        aktion()
    }

    // Page actions shown above the submenus. A file tab gets a download entry in place of reader
    // view, read-aloud and text size.
    val eintraege = buildList<MenueEintrag> {
        add(MenueEintrag(R.drawable.nemo_lupe, Texte["finden.titel"], aktion = tu { oeffneFinden() }))
        add(MenueEintrag(R.drawable.nemo_teilen, Texte["teilen.titel"], aktion = tu {
            teile(Teilen.sauber(tab.adresse))
        }))
        if (tab.istDatei) {
            add(MenueEintrag(R.drawable.nemo_download, Texte["downloads.herunterladen"], aktion = tu {
                Downloads.lade(tab.adresse)
            }))
        } else {
            add(MenueEintrag(R.drawable.nemo_lesen, Texte["lesen.titel"], aktion = tu { zeigeLesemodus() }))
            add(MenueEintrag(R.drawable.nemo_lautsprecher, Texte["vorlesen.start"], aktion = tu {
                seiteVorlesen()
            }))
            add(MenueEintrag(R.drawable.nemo_text, Texte["text.groesse"], aktion = tu { oeffneZoom() }))
        }
    }

    // Unterliste „Werkzeuge"
    val werkzeuge = {
        buildList<MenueEintrag?> {
            if (!tab.istDatei) {
                add(MenueEintrag(R.drawable.nemo_download, Texte["offline.speichern"], aktion = tu { speichereOffline() }))
            }
            // The comparison start entry is hidden while a comparison is running, because the main
            // list then offers the entry that ends it.
            if (TabVerwaltung.vergleich == null) {
                add(MenueEintrag(R.drawable.nemo_vergleich, Texte["vergleich.titel"], aktion = tu { zeigeVergleichStart() }))
            }
            add(MenueEintrag(R.drawable.nemo_glocke, Texte["waechter.neu"], aktion = tu { zeigeWaechterNeu() }))
            if (Einst.sparen) {
                add(MenueEintrag(R.drawable.nemo_neuladen, Texte["sparen.bilderLaden"], aktion = tu {
                    // Runs the page query under the key "bilder", then reloads the session in its
                    // callback, so the reload follows the query.
                    tab.frage("bilder") { tab.sitzung.reload() }
                }))
            }
        }
    }

    // Unterliste „Schutz"
    val schutz = {
        buildList<MenueEintrag?> {
            add(MenueEintrag(R.drawable.nemo_schloss, Texte["wer.titel"], aktion = tu { zeigeWer() }))
            // The per-site toggle needs an active blocker and a host. Its icon and label show the
            // current exception state, and toggling reloads the page so the change takes effect.
            if (Werbeblocker.stufe != Werbeblocker.Stufe.AUS && host != null) {
                val frei = Werbeblocker.istAusnahme(host)
                add(MenueEintrag(if (frei) R.drawable.nemo_schild else R.drawable.nemo_schild_aus,
                    Texte[if (frei) "blocker.seiteAn" else "blocker.seiteAus"], aktion = tu {
                        Werbeblocker.umschalten(host, tab.privat)
                        tab.sitzung.reload()
                    }))
            }
            // The label reads the setting when the sublist is built, so it names the action a tap
            // will perform, not the current state.
            add(MenueEintrag(R.drawable.nemo_auge, Texte[if (Einst.ablenkungsfrei) "fokus.aus" else "fokus.an"],
                aktion = tu { Einst.ablenkungsfrei = !Einst.ablenkungsfrei }))
        }
    }

    // Read once when the menu opens. The same count appears on the collections row and the watcher
    // entry, and a count of zero adds no suffix.
    val wartend = Waechter.geaendertAnzahl

    // Unterliste „Sammlungen"
    val sammlungen = {
        listOf<MenueEintrag?>(
            MenueEintrag(R.drawable.nemo_stern, Texte["lesezeichen.titel"], aktion = tu { zeigeLesezeichen() }),
            MenueEintrag(R.drawable.nemo_verlauf, Texte["verlauf.titel"], aktion = tu { zeigeVerlauf() }),
            MenueEintrag(R.drawable.nemo_download, Texte["downloads.titel"], aktion = tu { zeigeDownloads() }),
            MenueEintrag(R.drawable.nemo_lesen, Texte["offline.titel"], aktion = tu { zeigeOffline() }),
            MenueEintrag(R.drawable.nemo_zitat, Texte["zitat.titel"], aktion = tu { zeigeZitate() }),
            MenueEintrag(R.drawable.nemo_glocke,
                if (wartend > 0) "${Texte["waechter.titel"]} ($wartend)" else Texte["waechter.titel"],
                aktion = tu { zeigeWaechter() }),
        )
    }

    // Das Menü öffnet nach oben, deshalb wird die Liste umgedreht.
    val anzeige = buildList<MenueEintrag?> {
        if (aufSeite) {
            addAll(eintraege)
            // A null item is a thick separator. Both the main list and the sublists turn null into
            // a separator and never into a row.
            add(null)
            add(MenueEintrag(R.drawable.nemo_werkzeug, Texte["menue.werkzeuge"], werkzeuge))
            add(MenueEintrag(R.drawable.nemo_schild, Texte["menue.schutz"], schutz))
            add(MenueEintrag(R.drawable.nemo_kuendigen, Texte["kuendigen.titel"], aktion = tu { kuendigen() }))
            add(null)
        }
        add(MenueEintrag(R.drawable.nemo_kamera, Texte["kamera.titel"], aktion = tu { starteKamera() }))
        add(MenueEintrag(R.drawable.nemo_privat, Texte["privat.neu"], aktion = tu { TabVerwaltung.neuerTab(true) }))
        // The reopen entry appears only while closed tabs are remembered.
        if (TabVerwaltung.geschlossen.isNotEmpty()) {
            add(MenueEintrag(R.drawable.nemo_verlauf, Texte["tabs.wiederOeffnen"], aktion = tu {
                TabVerwaltung.oeffneGeschlossenen()
            }))
        }
        if (TabVerwaltung.vergleich != null) {
            add(MenueEintrag(R.drawable.nemo_vergleich, Texte["vergleich.beenden"], aktion = tu {
                // Clearing the comparison alone is not enough; tabsGeaendert must also run so the
                // tab layout is rebuilt without the split view.
                TabVerwaltung.vergleich = null
                tabsGeaendert()
            }))
        }
        add(null)
        add(MenueEintrag(R.drawable.nemo_sammlung,
            if (wartend > 0) "${Texte["menue.sammlungen"]} ($wartend)" else Texte["menue.sammlungen"], sammlungen))
        add(MenueEintrag(R.drawable.nemo_einstellungen, Texte["einst.titel"], aktion = tu { zeigeEinstellungen() }))
    }.reversed()

    val breite = ui.dp(270)
    // Das Menü darf nur so hoch werden, wie über der unteren Leiste Platz ist;
    // der Rest wird in der Liste gescrollt.
    val inhaltHoehe = window.decorView.height - menueUnterkante() - ui.dp(90)
    val liste = ui.senkrecht().also {
        // The bitwise mask keeps the low 24 colour bits of the card colour and replaces the top
        // alpha byte with a fixed value. The rounded background is clipped to its outline, so row
        // highlights do not spill past the corners.
        it.background = ui.rund(Farben.karte and 0xFFFFFF or 0xF5000000.toInt(), 14)
        it.clipToOutline = true
    }
    val scroller = ScrollView(this).apply {
        addView(liste)
        isVerticalScrollBarEnabled = false
    }

    // Builds one clickable row: a leading icon or back arrow, a label of at most two lines ending
    // in an ellipsis, and an optional trailing forward arrow. The row is added to ziel at full
    // width.
    fun zeile(ziel: LinearLayout, symbol: Int, titel: String, fett: Boolean = false, weiter: Boolean = false,
              zurueck: Boolean = false, aktion: () -> Unit) {
        val reihe = ui.waagerecht()
        reihe.setPadding(ui.dp(16), 0, ui.dp(14), 0)
        reihe.minimumHeight = ui.dp(46)
        reihe.isClickable = true
        reihe.isFocusable = true
        reihe.background = getDrawable(android.R.drawable.list_selector_background)
        reihe.setOnClickListener { aktion() }
        if (zurueck) {
            val pfeil = ui.symbol(R.drawable.nemo_zurueck, Farben.textHell, 16)
            // In right-to-left languages the arrow is mirrored horizontally so it still points
            // toward the start edge. The forward arrow below is mirrored the same way.
            if (Texte.vonRechtsNachLinks) pfeil.scaleX = -1f
            reihe.addView(pfeil, LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(12) })
        } else {
            reihe.addView(ui.symbol(symbol, Farben.textHell, 20),
                LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)).apply { marginEnd = ui.dp(14) })
        }
        val beschriftung = ui.text(titel, 16f, Farben.textHell, fett)
        beschriftung.maxLines = 2
        beschriftung.ellipsize = TextUtils.TruncateAt.END
        beschriftung.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        reihe.addView(beschriftung, ui.breit())
        if (weiter) {
            val pfeil = ui.symbol(R.drawable.nemo_vor, Farben.textGedimmt, 14)
            if (Texte.vonRechtsNachLinks) pfeil.scaleX = -1f
            reihe.addView(pfeil, LinearLayout.LayoutParams(ui.dp(14), ui.dp(14)).apply { marginStart = ui.dp(8) })
        }
        ziel.addView(reihe, ui.voll())
    }

    // A thick band between groups, used for null items and under a sublist header.
    fun trenner(ziel: LinearLayout) {
        ziel.addView(View(this).apply { setBackgroundColor(0x40000000) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(7)))
    }

    // A one-unit hairline between neighbouring rows. It is indented at the start so it begins
    // after the icon column.
    fun duenn(ziel: LinearLayout) {
        ziel.addView(View(this).apply { setBackgroundColor(Farben.textHell and 0xFFFFFF or 0x14000000) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1)).apply {
                marginStart = ui.dp(50)
            })
    }

    // Measures the scroll view at the fixed width with unlimited height to get the natural height
    // of the list, then applies the smaller of that and inhaltHoehe. Example: a natural 900
    // against an available 600 gives a 600-high popup that scrolls.
    fun aktualisiereHoehe() {
        scroller.measure(
            View.MeasureSpec.makeMeasureSpec(breite, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val hoehe = min(scroller.measuredHeight, inhaltHoehe)
        // Only a popup that is already showing is resized. The first call, made while building the
        // list, changes nothing, so the call after showAtLocation is the one that sets the real
        // height.
        fenster?.takeIf { it.isShowing }?.update(breite, hoehe)
        // When the list is taller than the popup, it is scrolled to the bottom so the entries
        // nearest the bar are visible first. The scroll is posted so it runs after layout.
        if (hoehe < scroller.measuredHeight) scroller.post { scroller.fullScroll(View.FOCUS_DOWN) }
    }

    // Declared before zeigeUnter because the sublist header calls it, while zeigeHaupt itself
    // calls zeigeUnter. Local functions cannot refer to each other out of order, so one side is a
    // lateinit lambda.
    lateinit var zeigeHaupt: () -> Unit

    // Replaces the whole list with a bold header, whose tap rebuilds the main list, followed by
    // the sublist entries. Both lists stay in the same popup.
    fun zeigeUnter(titel: String, unter: List<MenueEintrag?>) {
        liste.removeAllViews()
        // Kopf mit Zurück zur Hauptliste
        zeile(liste, 0, titel, fett = true, zurueck = true) { zeigeHaupt() }
        trenner(liste)
        // Tracks the previous row in the current group. A hairline is drawn only between two rows,
        // never right after a separator or at the top.
        var davor: MenueEintrag? = null
        for (e in unter) {
            if (e == null) {
                trenner(liste)
                davor = null
                continue
            }
            if (davor != null) duenn(liste)
            zeile(liste, e.symbol, e.titel) { e.aktion?.invoke() }
            davor = e
        }
        aktualisiereHoehe()
    }

    // Draws the reversed main list. Entries with a sublist get a forward arrow, and tapping one
    // calls the sublist lambda at that moment to build its rows.
    zeigeHaupt = {
        liste.removeAllViews()
        var davor: MenueEintrag? = null
        for (e in anzeige) {
            if (e == null) {
                trenner(liste)
                davor = null
                continue
            }
            if (davor != null) duenn(liste)
            val unter = e.unter
            if (unter != null) {
                zeile(liste, e.symbol, e.titel, weiter = true) { zeigeUnter(e.titel, unter()) }
            } else {
                zeile(liste, e.symbol, e.titel) { e.aktion?.invoke() }
            }
            davor = e
        }
        aktualisiereHoehe()
    }

    // The fourth argument makes the popup focusable, so it takes touch and back-key input. Touches
    // outside close it.
    val popup = PopupWindow(scroller, breite, LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        elevation = ui.dpf(16f)
        animationStyle = android.R.style.Animation_Dialog
    }
    // Must be assigned before any entry can be tapped, because every wrapped action dismisses
    // through this variable.
    fenster = popup
    zeigeHaupt()

    // Anchored to the bottom end corner of the window, lifted above the lower bar by its top edge
    // plus a small gap.
    popup.showAtLocation(window.decorView, Gravity.BOTTOM or Gravity.END,
        ui.dp(10), menueUnterkante() + ui.dp(6))
    // Applies the capped height now that the popup is showing. See aktualisiereHoehe for why the
    // earlier call had no effect.
    aktualisiereHoehe()
}

/** Text über das Teilen-Menü des Systems weitergeben. */
fun MainActivity.teile(text: String) {
    // Sends plain text to any app that accepts it. The chooser lets the user pick an app each
    // time.
    val senden = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Any exception raised while starting the chooser is swallowed, so the call silently does
    // nothing in that case.
    try {
        startActivity(Intent.createChooser(senden, Texte["teilen.titel"]))
    } catch (_: Exception) {
    }
}

/** In die Zwischenablage — eine leise Handlung, deshalb ohne Meldung. */
fun MainActivity.kopiere(text: String) {
    val zwischen = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // A plain-text clip with a fixed label, which replaces the current primary clip.
    zwischen.setPrimaryClip(ClipData.newPlainText("Nemo", text))
}

/** Diese Seite mitnehmen: als PDF im eigenen Bestand, offline zu lesen. */
private fun MainActivity.speichereOffline() {
    val tab = aktiverTab
    // Title and address are read before the asynchronous save, so the stored entry uses the page
    // as it was when saving began, even if the tab navigates meanwhile.
    val titel = tab.titel()
    val adresse = tab.adresse
    // The first callback receives the result, and a null PDF counts as failure. The second
    // callback covers a request that fails outright. Both failure paths show the same error
    // message.
    tab.sitzung.saveAsPdf().accept({ pdf ->
        if (pdf == null) {
            meldung(Texte["fehler.titel"])
            return@accept
        }
        // Stores the PDF with the captured title and address. The callback reports whether storing
        // worked, and the user sees either a saved message or the error message.
        Offline.speichere(pdf, titel, adresse) { gut ->
            meldung(Texte[if (gut) "offline.gespeichert" else "fehler.titel"])
        }
    }, {
        meldung(Texte["fehler.titel"])
    })
}

/**
 * Vertrag kündigen: Die Seite wird nach einem Kündigungsformular oder einem
 * Link dorthin gefragt. Findet sich nichts, bietet Nemo eine Suche an.
 */
private fun MainActivity.kuendigen() {
    val tab = aktiverTab
    // The page query returns a JSON array. Its first element is "seite" when the page itself is
    // the form, or "link" when the page links to one, with the target in the second element. Any
    // other result, or a non-array, leads to the search offer.
    tab.frage("kuendigung") { gefunden ->
        val treffer = gefunden as? JSONArray
        val art = treffer?.optString(0)
        if (art == "seite") {
            // Die aktuelle Seite IST das Formular.
            zeigeKuendigenHinweis(Texte["kuendigen.gefunden"], tab.adresse)
        } else if (art == "link") {
            // Safe here because art can only be "link" when treffer was a non-null array.
            val ziel = treffer!!.optString(1)
            // The link target is opened first, then the hint is shown for that same target.
            oeffne(ziel)
            zeigeKuendigenHinweis(Texte["kuendigen.seite"], ziel)
        } else {
            ui.hinweisDialog(Texte["kuendigen.titel"], Texte["kuendigen.nichts"], listOf(
                Texte["kuendigen.suchen"] to {
                    val basis = Adressbasis.von(Uri.parse(tab.adresse).host)
                    // A null site base becomes an empty string, and trim removes the leading
                    // space. Example: with no base, the query is just the search word; with a
                    // base, it is the base, a space, then the word.
                    sucheStarten("${basis ?: ""} ${Texte["kuendigen.suchwort"]}".trim())
                },
                Texte["knopf.schliessen"] to {},
            ))
        }
    }
}

/** Womit vergleichen? Wahlweise mit einem anderen offenen Tab oder einem neuen. */
private fun MainActivity.zeigeVergleichStart() {
    blaetter.zeige(Texte["vergleich.titel"]) { b ->
        val anfang = ui.abschnitt(b)
        ui.zeile(anfang, Texte["vergleich.neuerTab"], symbol = R.drawable.nemo_plus) {
            // Every sheet is closed before the comparison starts, so the split view is not
            // covered.
            blaetter.alleZu()
            TabVerwaltung.vergleicheMitNeuemTab()
        }
        // Filtered by identity, so only the active tab object itself is excluded.
        val andere = TabVerwaltung.tabs.filter { it !== aktiverTab }
        if (andere.isNotEmpty()) {
            val wahl = ui.abschnitt(b, Texte["vergleich.waehlen"])
            for (t in andere) {
                ui.zeile(wahl, t.titel(),
                    symbol = if (t.privat) R.drawable.nemo_privat else R.drawable.nemo_globus) {
                    blaetter.alleZu()
                    TabVerwaltung.vergleiche(t)
                }
            }
        }
    }
}

/**
 * Wer steckt hinter der Seite: Verschlüsselung, Impressum, Serverstandort,
 * Tracker, Personalisierung, Tricks, Shop-Prüfung, Preisverlauf und die
 * gemerkten Einstellungen für diese Seite.
 */
fun MainActivity.zeigeWer() {
    val tab = aktiverTab
    // An empty string stands for "no host". It skips the location lookup, the blocker toggle and
    // the preferences section further down.
    val basis = Uri.parse(tab.adresse).host ?: ""
    var standort: Standort.Ergebnis? = null

    // Der Serverstandort wird im Hintergrund ermittelt; bis dahin zeigt das
    // Blatt einen Ladekreis.
    if (basis.isNotEmpty()) {
        // The location lookup runs on a plain thread off the UI thread. Its result is written to
        // standort only inside the posted block, on the main thread.
        Thread {
            val ergebnis = Standort.ermittle(basis)
            haupt.post {
                standort = ergebnis
                // Redraws the sheet with id "wer" only. The builder reads standort again and
                // replaces the spinner with the result.
                blaetter.aktualisiereWenn("wer")
            }
        }.start()
    } else {
        standort = Standort.Ergebnis.Unbekannt
    }

    // The id must be set before zeige, so the sheet opened next carries it and the background
    // result can find it.
    blaetter.naechsteKennung = "wer"
    blaetter.zeige(Texte["wer.titel"]) { b ->
        val url = Uri.parse(tab.adresse)
        // Only an https scheme counts as secure. The check ignores case, and a missing scheme
        // counts as not secure.
        val sicher = url.scheme?.lowercase() == "https"
        val bericht = tab.bericht

        val kopf = ui.abschnitt(b, basis)
        info(kopf, if (sicher) R.drawable.nemo_schloss else R.drawable.nemo_schloss_offen,
            if (sicher) Texte["sicher.ja"] else Texte["sicher.nein"],
            if (sicher) Farben.erfolg else Farben.fehler)

        bericht.impressum?.let { adresse ->
            ui.zeile(kopf, Texte["einst.impressum"], symbol = R.drawable.nemo_extern, rang = Farben.akzent) {
                blaetter.alleZu(); oeffne(adresse)
            }
        }
        bericht.datenschutz?.let { adresse ->
            ui.zeile(kopf, Texte["einst.datenschutz"], symbol = R.drawable.nemo_extern, rang = Farben.akzent) {
                blaetter.alleZu(); oeffne(adresse)
            }
        }
        // The hint is based on the imprint alone. A page that has a privacy link but no imprint
        // still shows it.
        if (bericht.impressum == null) hinweis(kopf, Texte["wer.keinImpressum"])

        // Wo der Server steht, und ob das Land in der EU liegt.
        val ort = ui.abschnitt(b, Texte["standort.titel"], Texte["standort.quelle"])
        // A null standort means the lookup is still running, so a progress spinner is shown.
        // Unbekannt is set directly when there is no host, and otherwise comes from the lookup.
        when (val s = standort) {
            is Standort.Ergebnis.Eu ->
                info(ort, R.drawable.nemo_globus,
                    "${Texte["standort.eu"]} · ${Standort.name(s.land)}", Farben.erfolg)
            is Standort.Ergebnis.NichtEu ->
                info(ort, R.drawable.nemo_globus,
                    "${Texte["standort.nichtEU"]} · ${Standort.name(s.land)}", Farben.warnung)
            Standort.Ergebnis.Unbekannt ->
                info(ort, R.drawable.nemo_globus, Texte["standort.unbekannt"], Farben.textGedimmt)
            null -> ort.addView(ProgressBar(this).apply {
                indeterminateTintList = ColorStateList.valueOf(Farben.akzent)
            })
        }

        val tracker = ui.abschnitt(b, Texte["tracker.titel"])
        // Every tracker row shows success colour when the blocker works on this site, and warning
        // colour when it does not.
        if (bericht.tracker.isEmpty()) hinweis(tracker, Texte["tracker.keine"])
        for (t in bericht.tracker) {
            info(tracker, R.drawable.nemo_schild, t,
                if (Werbeblocker.wirktAuf(basis)) Farben.erfolg else Farben.warnung)
        }
        if (Werbeblocker.stufe != Werbeblocker.Stufe.AUS && basis.isNotEmpty()) {
            val frei = Werbeblocker.istAusnahme(basis)
            ui.zeile(tracker, Texte[if (frei) "blocker.seiteAn" else "blocker.seiteAus"],
                symbol = if (frei) R.drawable.nemo_schild else R.drawable.nemo_schild_aus, rang = Farben.akzent) {
                // The toggle switches this site's exception, reloads the page and closes all
                // sheets, so the report is never left showing the old blocker state.
                Werbeblocker.umschalten(basis, tab.privat)
                tab.sitzung.reload()
                blaetter.alleZu()
            }
        }

        // Algorithmischer Feed und Personalisierung, wie die Seite sie zeigt.
        val algo = ui.abschnitt(b, Texte["algo.titel"])
        if (bericht.algorithmischerFeed) hinweis(algo, Texte["algo.feed"])
        // The "none" hint appears only when the page has neither a personalisation entry nor an
        // algorithmic feed.
        if (bericht.personalisierung.isEmpty() && !bericht.algorithmischerFeed) {
            hinweis(algo, Texte["algo.keine"])
        }
        // Each entry supplies the row text, and its key is looked up in Texte for the second line.
        for ((merkmal, text) in bericht.personalisierung) {
            ui.zeile(algo, text, Texte[merkmal])
        }

        // Erkannte Verkaufstricks — nur, wenn die Erkennung eingeschaltet ist.
        if (Einst.trickErkennung) {
            val muster = ui.abschnitt(b, Texte["tricks.titel"], Texte["tricks.fussnote"])
            if (bericht.trickAnzahl == 0) hinweis(muster, Texte["tricks.keine"])
            if (bericht.haekchen > 0) {
                info(muster, R.drawable.nemo_hinweis,
                    Texte["tricks.haekchen"].replace("{count}", "${bericht.haekchen}"), Farben.warnung)
            }
            if (bericht.countdown) {
                info(muster, R.drawable.nemo_hinweis, Texte["tricks.countdown"], Farben.warnung)
            }
            if (bericht.knappheit) {
                info(muster, R.drawable.nemo_hinweis, Texte["tricks.knappheit"], Farben.warnung)
            }
            if (bericht.abo) {
                info(muster, R.drawable.nemo_hinweis, Texte["tricks.abo"], Farben.warnung)
            }
        }

        // Was ein Shop über sich selbst angibt.
        if (bericht.istShop) {
            val shop = ui.abschnitt(b, Texte["shop.titel"], Texte["shop.fussnote"])
            // all() is true for an empty list, so isNotEmpty is also required. Example:
            // ["vorkasse","ueberweisung"] gives true, a list that also holds any other key gives
            // false, and an empty list gives false.
            val nurVorkasse = bericht.zahlungen
                .all { it == "vorkasse" || it == "ueberweisung" }
                && bericht.zahlungen.isNotEmpty()
            // Each check row shows a tick when passed and a hint mark otherwise. The first check
            // repeats the https result from the top of the report.
            prüfung(shop, sicher, if (sicher) Texte["sicher.ja"] else Texte["sicher.nein"])
            // Impressum und Datenschutz einzeln: die Seite kann das eine haben
            // und das andere nicht.
            prüfung(shop, bericht.impressum != null,
                if (bericht.impressum != null) Texte["shop.impressum"] else Texte["wer.keinImpressum"])
            prüfung(shop, bericht.datenschutz != null,
                if (bericht.datenschutz != null) Texte["shop.datenschutz"] else Texte["shop.keinDatenschutz"])
            if (bericht.zahlungen.isEmpty()) {
                info(shop, R.drawable.nemo_hinweis, Texte["shop.keineZahlung"], Farben.textGedimmt)
            } else {
                // Nur Vorkasse oder Überweisung wird als Hinweis gezeigt.
                prüfung(shop, !nurVorkasse,
                    Texte["shop.zahlung"].replace("{liste}", bericht.zahlungen.joinToString(", ") { zahlungsName(it) }))
                // An extra warning appears only when every listed payment is prepayment or bank
                // transfer.
                if (nurVorkasse) hinweis(shop, Texte["shop.nurVorkasse"], Farben.warnung)
            }
        }

        // Der heutige Preis und, falls gemerkt, Tiefst- und Höchststand.
        bericht.preis?.let { preis ->
            val verlauf = Preise.verlauf(tab.adresse)
            // A missing history gives an empty point list. The currency falls back to the one in
            // the page report.
            val punkte = verlauf?.punkte ?: emptyList()
            val waehrung = verlauf?.waehrung ?: bericht.waehrung
            val sektion = ui.abschnitt(b, Texte["preis.verlauf"], when {
                // The footnote says prices are not being remembered when the tab is private or
                // price history is turned off.
                tab.privat || !Einst.preisverlauf -> Texte["preis.nichtGemerkt"]
                else -> Texte["preis.fussnote"]
            })
            info(sektion, R.drawable.nemo_preis,
                Texte["preis.heute"].replace("{preis}", Formatiert.preis(preis, waehrung)),
                Farben.akzent)
            // Lowest and highest need at least two points, so with a single point only "since" is
            // shown. The size check also keeps minBy and maxBy away from an empty list.
            if (punkte.size > 1) {
                val tiefst = punkte.minBy { it.preis }
                val hoechst = punkte.maxBy { it.preis }
                hinweis(sektion, Texte["preis.tiefst"]
                    .replace("{preis}", Formatiert.preis(tiefst.preis, waehrung))
                    .replace("{datum}", Formatiert.datum(tiefst.datum)), Farben.textHell)
                hinweis(sektion, Texte["preis.hoechst"]
                    .replace("{preis}", Formatiert.preis(hoechst.preis, waehrung))
                    .replace("{datum}", Formatiert.datum(hoechst.datum)), Farben.textHell)
            }
            // The first stored point gives the "since" date. Nothing is shown when there are no
            // points.
            punkte.firstOrNull()?.let { erster ->
                hinweis(sektion, Texte["preis.seit"].replace("{datum}", Formatiert.datum(erster.datum)))
            }
        }

        // Veröffentlichungsdatum; älter als ein Jahr wird als Warnung gefärbt.
        bericht.datum?.let { datum ->
            info(ui.abschnitt(b), R.drawable.nemo_verlauf,
                Texte["alter.veroeffentlicht"].replace("{datum}", Formatiert.datum(datum, true)),
                if (System.currentTimeMillis() - datum.time > 365 * 24 * 3600 * 1000L) Farben.warnung
                else Farben.textGedimmt)
        }

        // Die Einwilligungen, die Nemo für diese Seite ausgesprochen hat.
        Einwilligungen.eintrag(basis)?.let { eintrag ->
            val ein = ui.abschnitt(b, Texte["zustimmung.titel"])
            ui.zeile(ein, Texte["zustimmung.am"].replace("{datum}", Formatiert.datum(eintrag.datum)))
            // Withdrawing the consent reloads the page so it asks again, and redraws the sheet.
            // The consent section then disappears because no entry is left.
            ui.zeile(ein, Texte["zustimmung.zuruecknehmen"], symbol = R.drawable.nemo_schliessen, rang = Farben.akzent) {
                Einwilligungen.zuruecknehmen(eintrag.basis)
                tab.sitzung.reload()
                blaetter.aktualisiere()
            }
        }

        // Seite bevorzugen oder ausblenden.
        if (basis.isNotEmpty()) {
            // Read once per drawing. Both rows derive their labels and their target value from it,
            // and each tap redraws the sheet so the next read is fresh.
            val stufe = Vorlieben.stufe(basis)
            val bew = ui.abschnitt(b, Texte["vorliebe.titel"], Texte["vorliebe.hinweis"])
            ui.zeile(bew, Texte[if (stufe == Vorlieben.Stufe.BEVORZUGT) "vorliebe.nichtBevorzugen" else "vorliebe.bevorzugen"],
                symbol = if (stufe == Vorlieben.Stufe.BEVORZUGT) R.drawable.nemo_stern_voll else R.drawable.nemo_stern,
                rang = Farben.akzent) {
                // Passing null clears the preference. A tap therefore switches between preferred
                // and neutral, and the row below switches between hidden and neutral in the same
                // way.
                Vorlieben.setze(basis, if (stufe == Vorlieben.Stufe.BEVORZUGT) null else Vorlieben.Stufe.BEVORZUGT)
                blaetter.aktualisiere()
            }
            ui.zeile(bew, Texte[if (stufe == Vorlieben.Stufe.AUSGEBLENDET) "vorliebe.einblenden" else "vorliebe.ausblenden"],
                symbol = R.drawable.nemo_auge, rang = Farben.akzent) {
                Vorlieben.setze(basis, if (stufe == Vorlieben.Stufe.AUSGEBLENDET) null else Vorlieben.Stufe.AUSGEBLENDET)
                blaetter.aktualisiere()
            }
        }

        // Alles, was zu dieser Seite gemerkt wurde, auf einmal vergessen.
        Adressbasis.von(basis)?.let { seite ->
            val vergessen = ui.abschnitt(b, null, Texte["vergessen.hinweis"])
            ui.zeile(vergessen, Texte["vergessen.titel"].replace("{seite}", seite),
                symbol = R.drawable.nemo_papierkorb, symbolRang = Farben.fehler, rang = Farben.fehler) {
                // A destructive confirmation runs first. Only after it does the data get deleted,
                // the message appear and all sheets close.
                ui.frage(Texte["vergessen.frage"], null, Texte["vergessen.knopf"], destruktiv = true) {
                    vergiss(seite)
                    meldung(Texte["vergessen.fertig"])
                    blaetter.alleZu()
                }
            }
        }
    }
}

/** Eine Zeile, die nur sagt, was ist — ohne Handlung. */
private fun MainActivity.info(b: LinearLayout, symbol: Int, text: String, rang: Int): LinearLayout =
    ui.zeile(b, text, symbol = symbol, symbolRang = rang)

/** Ein Hinweistext, vom Vorgänger durch einen Trenner abgesetzt. */
private fun MainActivity.hinweis(b: LinearLayout, text: String, rang: Int = Farben.textGedimmt) {
    // Trenner nur, wenn schon etwas darüber steht.
    if (b.childCount > 0) b.addView(ui.trenner())
    // A smaller, padded text at full width, drawn in the given colour. Its default is the dimmed
    // text colour.
    b.addView(ui.text(text, 14f, rang).apply { setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10)) }, ui.voll())
}

/** Ein Befund mit Haken oder Hinweiszeichen. */
private fun MainActivity.prüfung(b: LinearLayout, bestanden: Boolean, text: String) =
    info(b, if (bestanden) R.drawable.nemo_haken else R.drawable.nemo_hinweis, text,
        if (bestanden) Farben.erfolg else Farben.warnung)

/** Zahlungswege als lesbare Namen statt als die Schlüssel, die die Seite liefert. */
private fun zahlungsName(schluessel: String): String = when (schluessel) {
    "klarna" -> "Klarna"
    "paypal" -> "PayPal"
    "applepay" -> "Apple Pay"
    "googlepay" -> "Google Pay"
    else -> Texte["zahlung.$schluessel"]
}

/**
 * Vergisst alles, was zu einer Seite gemerkt wurde: Verlauf, Websitedaten,
 * Offline-Kopien, Berechtigungen, Zoom, Einwilligungen und Preise.
 */
fun vergiss(basis: String) {
    // Local history and site data are cleared by the base directly.
    Datenbank.loescheVerlauf(basis)
    Websitedaten.loesche(basis)
    // An offline copy counts as belonging to the site when the host of its stored address matches
    // the base under Adressbasis.passt.
    for (e in Offline.eintraege.filter { Adressbasis.passt(Uri.parse(it.adresse).host, basis) }) {
        Offline.loesche(e)
    }

    // filter copies the matching keys into a new list before any are removed, so the loop does not
    // walk the live key set while vergiss changes it.
    for (seite in Berechtigungen.gemerkt.keys.filter { Adressbasis.passt(it, basis) }) {
        Berechtigungen.vergiss(seite)
    }
    Zoom.vergiss(basis)
    Einwilligungen.vergiss(basis)
    Preise.loesche(basis)
}

/** Der Artikel ohne Seitenrauschen, in der Schriftgröße, die man wählt. */
private fun MainActivity.zeigeLesemodus() {
    val tab = aktiverTab
    // The page query returns an object with a title, a language and "absaetze", an array of [tag,
    // text] pairs. A missing or non-object result produces an empty article.
    tab.frage("lesen") { gefunden ->
        val daten = gefunden as? JSONObject
        // optString returns an empty string for a missing key, so the tab title is used only when
        // the whole result is missing.
        val titel = daten?.optString("titel") ?: tab.titel()
        // An empty language becomes null, so the read-aloud call gets no language hint.
        val sprache = daten?.optString("sprache")?.takeIf { it.isNotEmpty() }
        val absaetze = daten?.optJSONArray("absaetze") ?: JSONArray()
        // Each entry must be a two-element array, giving a pair of tag (such as "h1", "li" or
        // "blockquote") and paragraph text.
        val text = (0 until absaetze.length()).map { absaetze.getJSONArray(it).let { a -> a.getString(0) to a.getString(1) } }

        // Open sheets are closed first, then the id is set before the reader sheet is shown.
        blaetter.alleZu()
        blaetter.naechsteKennung = "lesemodus"
        blaetter.zeige(Texte["lesen.titel"]) { b ->
            // Schriftgröße merken: wer sie einstellt, will sie beim nächsten Mal wieder.
            var groesse = Einst.prefs.getFloat("nemo.leseGroesse", 20f)
            val knoepfe = ui.waagerecht()
            val richtig = ui.senkrecht()

            // Rebuilds only the article column with the current size and leaves the button row
            // untouched. Example at size 20: the title is 30, h1 is 28, h2 is 25, h3 is 22, line
            // spacing adds 7, and each paragraph gets a top margin of 16.
            fun male() {
                richtig.removeAllViews()
                // With no paragraphs, a hint is shown, but the title is still drawn below it.
                if (text.isEmpty()) {
                    richtig.addView(ui.text(Texte["lesen.hinweis"], groesse, Farben.textGedimmt))
                }
                if (titel.isNotEmpty()) {
                    richtig.addView(ui.text(titel, groesse * 1.5f, Farben.textHell, true), ui.voll())
                }
                for ((marke, satz) in text) {
                    val stufe = when (marke) { "h1" -> groesse * 1.4f; "h2" -> groesse * 1.25f; "h3" -> groesse * 1.1f; else -> groesse }
                    val kind = ui.text(
                        if (marke == "li") "• $satz" else satz, stufe,
                        if (marke.startsWith("h")) Farben.textHell else Farben.text,
                        marke.startsWith("h"))
                    kind.setLineSpacing(groesse * 0.35f, 1f)
                    kind.setTextIsSelectable(true)
                    if (marke == "blockquote") kind.setTypeface(kind.typeface, Typeface.ITALIC)
                    richtig.addView(kind, ui.voll().apply { topMargin = (groesse * 0.8f).toInt() })
                }
            }

            fun setze(wert: Float) {
                // Clamped to 14 to 40, stored at once and redrawn. Example: pressing larger at 40
                // asks for 42, which is clamped back to 40.
                groesse = wert.coerceIn(14f, 40f)
                Einst.prefs.edit().putFloat("nemo.leseGroesse", groesse).apply()
                male()
            }

            knoepfe.addView(ui.symbolKnopf(R.drawable.nemo_text, Texte["text.kleiner"], inset = 15) {
                setze(groesse - 2f) })
            knoepfe.addView(ui.symbolKnopf(R.drawable.nemo_text, Texte["text.groesser"], inset = 24) {
                setze(groesse + 2f) })
            knoepfe.addView(ui.symbolKnopf(R.drawable.nemo_lautsprecher, Texte["vorlesen.start"]) {
                // Reads the title and then every paragraph text, one per line, using the article's
                // language when one was found.
                Vorleser.lies((listOf(titel) + text.map { it.second }).joinToString("\n"), sprache)
            })
            b.addView(knoepfe)

            // Die Vorlese-Leiste nur, während etwas vorgelesen wird.
            if (Vorleser.zustand != Vorleser.Zustand.AUS) {
                b.addView(ui.waagerecht().apply {
                    background = ui.rund(Farben.flaeche)
                    setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6))
                    fuelleVorleseLeiste(this)
                }, ui.voll())
            }
            male()
            b.addView(richtig, ui.voll().apply { topMargin = ui.dp(8) })
        }
    }
}

// --- Lesezeichen -------------------------------------------------------------

fun MainActivity.zeigeLesezeichen() {
    // The header action opens the editing sheet. This sheet only opens bookmarks.
    blaetter.zeige(Texte["lesezeichen.titel"], listOf(Texte["knopf.bearbeiten"] to { zeigeLesezeichenBearbeiten() })) { b ->
        val alle = Datenbank.lesezeichen()
        val liste = ui.abschnitt(b)
        if (alle.isEmpty()) {
            ui.zeile(liste, Texte["lesezeichen.leer"], rang = Farben.textGedimmt)
        }
        for (lz in alle) {
            // An empty title falls back to the address, and the second line shows the host.
            ui.zeile(liste, lz.titel.ifEmpty { lz.adresse }, Uri.parse(lz.adresse).host,
                R.drawable.nemo_stern_voll, Farben.favorit) { blaetter.alleZu(); oeffne(lz.adresse) }
        }
    }
}

fun MainActivity.zeigeLesezeichenBearbeiten() {
    blaetter.zeige(Texte["lesezeichen.bearbeiten"]) { b ->
        val alle = Datenbank.lesezeichen()
        val liste = ui.abschnitt(b, null, if (alle.isEmpty()) null else Texte["lesezeichen.hinweis"])
        if (alle.isEmpty()) {
            ui.zeile(liste, Texte["lesezeichen.leer"], rang = Farben.textGedimmt)
        }
        // Up is offered for all but the first row and down for all but the last, so a move never
        // runs past either end. Each change redraws the sheet from the database.
        for ((i, lz) in alle.withIndex()) {
            val begleiter = ui.waagerecht().apply {
                if (i > 0) addView(ui.symbolKnopf(R.drawable.nemo_hoch, Texte["knopf.zurueck"], inset = 16) {
                    Datenbank.verschiebe(lz.id, -1); blaetter.aktualisiere() })
                if (i < alle.size - 1) addView(ui.symbolKnopf(R.drawable.nemo_runter, Texte["knopf.vor"], inset = 16) {
                    Datenbank.verschiebe(lz.id, 1); blaetter.aktualisiere() })
                addView(ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte["lesezeichen.entfernen"], Farben.fehler, 16) {
                    Datenbank.loescheLesezeichen(lz.id); blaetter.aktualisiere() })
            }
            ui.zeile(liste, lz.titel.ifEmpty { lz.adresse }, Uri.parse(lz.adresse).host, trailing = begleiter) {
                bearbeiteLesezeichen(lz)
            }
        }
    }
}

private fun MainActivity.bearbeiteLesezeichen(lz: LesezeichenEintrag) {
    val b = ui.senkrecht().also { it.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0) }
    val titel = ui.eingabe(lz.titel, Texte["lesezeichen.name"])
    val adresse = ui.eingabe(lz.adresse, Texte["lesezeichen.adresse"], true)
    b.addView(titel, ui.voll())
    b.addView(adresse, ui.voll().apply { topMargin = ui.dp(10) })

    // The positive button gets a null listener here and its real one in the show listener, so an
    // invalid address can keep the dialog open instead of closing it automatically.
    val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(Texte["lesezeichen.bearbeiten"]).setView(b)
        .setPositiveButton(Texte["lesezeichen.speichern"], null)
        .setNegativeButton(Texte["knopf.abbrechen"], null).create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Farben.akzent)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            setTextColor(Farben.akzent)
            setOnClickListener {
                // Only input recognised as an address is accepted. Any other kind of input leaves
                // an error on the field and keeps the dialog open.
                val eingabe = Adresse.erkenne(adresse.text.toString()) as? Adresse.Eingabe.Adresse
                if (eingabe == null) {
                    adresse.error = Texte["lesezeichen.ungueltig"]
                    return@setOnClickListener
                }
                // An empty or blank name is replaced by the host of the address, or by the full
                // address when it has no host.
                Datenbank.aendere(lz.id, titel.text.toString().trim()
                    .ifEmpty { Uri.parse(eingabe.url).host ?: eingabe.url }, eingabe.url)
                dialog.dismiss()
                blaetter.aktualisiere()
            }
        }
    }
    dialog.show()
}

// --- Verlauf -----------------------------------------------------------------

fun MainActivity.zeigeVerlauf() {
    // Declared outside the builder, so a redraw of the sheet recreates the field with the text
    // typed so far.
    var suche = ""
    blaetter.zeige(Texte["verlauf.titel"], listOf(Texte["verlauf.loeschen"] to { zeigeVerlaufLoeschen() })) { b ->
        val feld = ui.eingabe(suche, Texte["verlauf.suchen"])
        b.addView(feld, ui.voll().apply { topMargin = ui.dp(10) })
        val liste = ui.senkrecht()
        b.addView(liste, ui.voll())

        // Rebuilds only the list below the field, so the field and its keyboard focus survive
        // typing and deleting entries.
        fun renderVerlauf() {
            liste.removeAllViews()
            val tage = Datenbank.verlauf(suche)
            if (tage.isEmpty()) {
                liste.addView(ui.text(Texte["verlauf.leer"], 15f, Farben.textGedimmt).apply { setPadding(ui.dp(6), ui.dp(20), 0, 0) })
                return
            }
            // Einträge nach Tagen gruppiert
            val heute = tagAnfang(Date())
            val gestern = heute - 86_400_000L
            // Insertion order is kept, so the day groups follow the order in which the database
            // returns entries.
            val map = linkedMapOf<Long, MutableList<VerlaufEintrag>>()
            for (eintrag in tage) {
                val tag = tagAnfang(Date(eintrag.zeit))
                map.getOrPut(tag) { mutableListOf() }.add(eintrag)
            }
            // The group for today and the one for exactly one day earlier get word labels. Every
            // other day shows a long date.
            for ((tag, eintraege) in map) {
                val titel = when (tag) {
                    heute -> Texte["verlauf.heute"]
                    gestern -> Texte["verlauf.gestern"]
                    else -> Formatiert.datum(Date(tag), true)
                }
                val sektion = ui.abschnitt(liste, titel)
                for (eintrag in eintraege) {
                    val entferner = ui.symbolKnopf(R.drawable.nemo_schliessen, Texte["verlauf.entfernen"], Farben.textGedimmt, 12) {
                        Datenbank.loescheVerlauf(eintrag.id)
                        renderVerlauf()
                    }
                    ui.zeile(sektion, eintrag.titel.ifEmpty { eintrag.adresse }, Uri.parse(eintrag.adresse).host, trailing = entferner) {
                        blaetter.alleZu(); oeffne(eintrag.adresse)
                    }
                }
            }
        }

        // Every keystroke stores the text and queries the history again.
        feld.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {
                suche = s.toString()
                renderVerlauf()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        renderVerlauf()
    }
}

private fun MainActivity.zeigeVerlaufLoeschen() {
    // The history is cleared only after the destructive confirmation, and then the open sheet is
    // redrawn.
    ui.frage(Texte["verlauf.loeschenFrage"], null, Texte["daten.loeschen"], destruktiv = true) {
        Datenbank.loescheVerlaufAlles()
        blaetter.aktualisiere()
    }
}

/**
 * Returns midnight of the given day in the device's default time zone, in milliseconds. History
 * entries are grouped by this value.
 */
private fun tagAnfang(d: Date): Long = Calendar.getInstance().apply {
    time = d
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

// --- Downloads ---------------------------------------------------------------

fun MainActivity.zeigeDownloads() {
    // When the downloads sheet is already on top it is only redrawn, so repeated calls do not
    // stack copies of the sheet.
    if (blaetter.oben == "downloads") {
        blaetter.aktualisiere()
        return
    }
    blaetter.naechsteKennung = "downloads"
    blaetter.zeige(Texte["downloads.titel"]) { b ->
        val alle = Downloads.eintraege
        if (alle.isEmpty()) {
            val leer = ui.abschnitt(b, null, Texte["downloads.leerText"])
            ui.zeile(leer, Texte["downloads.leer"], symbol = R.drawable.nemo_download, rang = Farben.textGedimmt)
            return@zeige
        }
        val liste = ui.abschnitt(b)
        for (d in alle) {
            val status = when (d.zustand) {
                // A percentage is added only when the total size is known, meaning gesamt is above
                // zero.
                Downloads.Zustand.LAEUFT -> "${Texte["downloads.laeuft"]}${if (d.gesamt > 0) " ${d.fortschritt} %" else ""}"
                Downloads.Zustand.PAUSIERT -> Texte["downloads.pausiert"]
                Downloads.Zustand.FERTIG -> Texte["downloads.fertig"]
                Downloads.Zustand.FEHLER -> Texte["downloads.fehler"]
            }
            val folge = ui.waagerecht().apply {
                when (d.zustand) {
                    Downloads.Zustand.LAEUFT -> addView(ui.symbolKnopf(R.drawable.nemo_pause, Texte["vorlesen.pause"], inset = 16) {
                        Downloads.pausiere(d) })
                    // Paused and failed downloads both get a resume button. Finished ones get no
                    // second button.
                    Downloads.Zustand.PAUSIERT, Downloads.Zustand.FEHLER -> addView(ui.symbolKnopf(R.drawable.nemo_play, Texte["downloads.fortsetzen"], inset = 16) {
                        Downloads.setzeFort(d) })
                    Downloads.Zustand.FERTIG -> Unit
                }
                addView(ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte["downloads.entfernen"], Farben.textGedimmt, 16) {
                    // A running or paused download is cancelled, while a finished or failed one is
                    // only removed from the list.
                    if (d.zustand == Downloads.Zustand.LAEUFT || d.zustand == Downloads.Zustand.PAUSIERT) Downloads.brecheAb(d) else Downloads.entferne(d)
                    blaetter.aktualisiere()
                })
            }
            ui.zeile(liste, d.name, status, R.drawable.nemo_download,
                if (d.zustand == Downloads.Zustand.FEHLER) Farben.fehler else Farben.akzent,
                trailing = folge) { if (d.zustand == Downloads.Zustand.FERTIG) Downloads.oeffne(this@zeigeDownloads, d) }
        }
    }
}

// --- Offline speichern -------------------------------------------------------

fun MainActivity.zeigeOffline() {
    blaetter.zeige(Texte["offline.titel"]) { b ->
        val liste = ui.abschnitt(b)
        if (Offline.eintraege.isEmpty()) {
            ui.zeile(liste, Texte["offline.leer"], rang = Farben.textGedimmt)
        }
        for (e in Offline.eintraege) {
            val folge = ui.waagerecht().apply {
                addView(ui.symbolKnopf(R.drawable.nemo_extern, Texte["offline.extern"], inset = 16) { Offline.oeffneExtern(this@zeigeOffline, e) })
                addView(ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte["daten.loeschen"], Farben.textGedimmt, 16) {
                    Offline.loesche(e); blaetter.aktualisiere() })
            }
            ui.zeile(liste, e.titel, "${Uri.parse(e.adresse).host ?: ""} · ${Formatiert.datumZeit(e.datum)}",
                R.drawable.nemo_lesen, trailing = folge) {
                blaetter.alleZu()
                // Opens the stored file through a file URI in a browser tab. The button beside it
                // hands the file to another app.
                oeffne(Uri.fromFile(Offline.datei(e)).toString())
            }
        }
    }
}

// --- Zitate ------------------------------------------------------------------

fun MainActivity.zeigeZitate() {
    blaetter.zeige(Texte["zitat.titel"], listOf(Texte["zitat.alleTeilen"] to {
        // Sharing all quotes does nothing when the list is empty. Otherwise the quotes are joined
        // with a blank line between each one.
        if (Zitate.liste.isNotEmpty()) {
            teile(Zitate.liste.joinToString("\n\n") { Zitate.formatiert(it) })
        }
    })) { b ->
        val liste = ui.abschnitt(b, null, Texte["zitat.hinweis"])
        if (Zitate.liste.isEmpty()) {
            ui.zeile(liste, Texte["zitat.leer"], rang = Farben.textGedimmt)
        }
        for (z in Zitate.liste) {
            val folge = ui.waagerecht().apply {
                addView(ui.symbolKnopf(R.drawable.nemo_teilen, Texte["teilen.titel"], inset = 16) { teile(Zitate.formatiert(z)) })
                addView(ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte["daten.loeschen"], Farben.textGedimmt, 16) {
                    Zitate.loesche(z.id); blaetter.aktualisiere() })
            }
            // At most the first 300 characters are shown, wrapped in typographic opening and
            // closing quotation marks.
            ui.zeile(liste, "\u201E${z.text.take(300)}\u201C", "${z.titel} · ${Formatiert.datum(z.datum)}",
                R.drawable.nemo_zitat, trailing = folge) {
                blaetter.alleZu()
                oeffne(z.adresse)
            }
        }
    }
}

// --- Change Watcher ----------------------------------------------------------

fun MainActivity.zeigeWaechter() {
    // Shared between the check-now action and the builder. It blocks a second run while one is in
    // progress and makes each redraw show a spinner until the callback clears it.
    var läuft = false
    blaetter.naechsteKennung = "waechter"
    blaetter.zeige(Texte["waechter.titel"], listOf(Texte["waechter.jetzt"] to {
        if (!läuft && Waechter.liste.isNotEmpty()) {
            läuft = true
            // Redraws once to show the spinner, then again when the check reports back.
            blaetter.aktualisiereWenn("waechter")
            Waechter.pruefeAlle(true) {
                läuft = false
                blaetter.aktualisiereWenn("waechter")
            }
        }
    })) { b ->
        if (läuft) {
            b.addView(ProgressBar(this).apply { indeterminateTintList = ColorStateList.valueOf(Farben.akzent) })
        }
        val liste = ui.abschnitt(b, null, Texte["waechter.hinweis"])
        if (Waechter.liste.isEmpty()) {
            ui.zeile(liste, Texte["waechter.leer"], rang = Farben.textGedimmt)
        }
        for (w in Waechter.liste) {
            // A change wins over an error. An unchanged watcher shows when it was last checked,
            // and an empty time when it was never checked.
            val (zeile2, rang) = when {
                w.geaendert -> Texte["waechter.geaendert"] to Farben.warnung
                w.fehler -> Texte["waechter.fehler"] to Farben.fehler
                else -> Texte["waechter.unveraendert"].replace("{wann}", if (w.geprueft > 0) Formatiert.vorKurzem(Date(w.geprueft)) else "") to Farben.erfolg
            }
            // Host and keyword line, each only when present, joined on separate lines.
            val unter = listOfNotNull(Uri.parse(w.adresse).host,
                w.stichwort.takeIf { it.isNotEmpty() }?.let { Texte["waechter.stichwortAnzeige"].replace("{wort}", it) })
                .joinToString("\n")
            val entferner = ui.symbolKnopf(R.drawable.nemo_papierkorb, Texte["daten.loeschen"], Farben.textGedimmt, 16) {
                Waechter.loesche(w.id); blaetter.aktualisiere() }
            ui.zeile(liste, w.titel.ifEmpty { w.adresse }, unter, R.drawable.nemo_glocke, rang, trailing = entferner) {
                // The watcher is marked as seen before its page opens.
                Waechter.gesehen(w.id)
                blaetter.alleZu()
                oeffne(w.adresse)
            }.getChildAt(1).let { (it as? LinearLayout)?.addView(ui.text(zeile2, 13f, rang, true)) }
        }
    }
}

private fun MainActivity.zeigeWaechterNeu() {
    val tab = aktiverTab
    val adresse = tab.adresse
    // Address and title are captured when the sheet opens, so the watcher targets that page even
    // if the tab moves on.
    val titel = tab.seitenTitel
    var läuft = false
    blaetter.zeige(Texte["waechter.neu"]) { b ->
        val liste = ui.abschnitt(b)
        ui.zeile(liste, titel.ifEmpty { Uri.parse(adresse).host ?: adresse }, Uri.parse(adresse).host)
        val wort = ui.eingabe("", Texte["waechter.stichwort"])
        b.addView(wort, ui.voll().apply { topMargin = ui.dp(14) })
        b.addView(ui.text(Texte["waechter.stichwortHinweis"], 13f, Farben.textGedimmt).apply { setPadding(ui.dp(6), ui.dp(6), ui.dp(6), 0) })
        b.addView(ui.grosserKnopf(Texte["waechter.beobachten"]) {
            // Ignores further taps after the first one, so only one watch request is sent.
            if (läuft) return@grosserKnopf
            läuft = true
            // The keyword is trimmed. When the request finishes, every sheet closes and a message
            // says whether the page could be watched.
            Waechter.beobachte(adresse, titel, wort.text.toString().trim()) { gut ->
                blaetter.alleZu()
                meldung(Texte[if (gut) "waechter.aufgenommen" else "waechter.nichtMoeglich"])
            }
        }, ui.voll().apply { topMargin = ui.dp(18) })
        b.addView(ui.text(Texte["waechter.hinweis"], 13f, Farben.textGedimmt).apply { setPadding(ui.dp(6), ui.dp(10), ui.dp(6), 0) })
    }
}

// --- Link preview ------------------------------------------------------------

/** Wohin ein Link führt und wie viele Tracking-Anhängsel er trägt, bevor etwas lädt. */
fun MainActivity.zeigeLinkVorschau(tab: NemoTab, adresse: String) {
    val ziel = LinkZiel.von(adresse)
    val anhaengsel = Teilen.anzahlTracking(ziel)
    // Colour by number of tracking parameters: zero is success, one or two is warning, and three
    // or more is error.
    val rang = when { anhaengsel == 0 -> Farben.erfolg; anhaengsel <= 2 -> Farben.warnung; else -> Farben.fehler }

    val b = ui.senkrecht().apply {
        setPadding(ui.dp(22), ui.dp(16), ui.dp(22), ui.dp(4))
        addView(ui.text(Texte["link.fuehrtZu"], 12f, Farben.textGedimmt))
        addView(ui.text(Uri.parse(ziel).host ?: ziel, 18f, Farben.textHell, true).apply {
            // Forced left-to-right, so addresses do not get reordered in right-to-left languages.
            textDirection = View.TEXT_DIRECTION_LTR })
        addView(ui.text(ziel, 12f, Farben.textGedimmt).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            textDirection = View.TEXT_DIRECTION_LTR })
        addView(ui.waagerecht().apply {
            setPadding(0, ui.dp(10), 0, 0)
            addView(View(this@zeigeLinkVorschau).apply {
                background = ui.rund(rang, 6) }, LinearLayout.LayoutParams(ui.dp(12), ui.dp(12)).apply {
                marginEnd = ui.dp(8) })
            addView(ui.text(if (anhaengsel == 0) Texte["link.sauber"]
                else Texte["link.tracking"].replace("{count}", "$anhaengsel"), 14f, Farben.textHell), ui.breit())
        })
    }
    val knoepfe = ui.senkrecht().apply { setPadding(0, ui.dp(12), 0, 0) }
    b.addView(knoepfe)

    // Opens the resolved target, not the raw link, in a new tab.
    fun alsTab(privat: Boolean) { TabVerwaltung.oeffneInNeuemTab(ziel, privat) }

    val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setView(b)
        .setNegativeButton(Texte["knopf.abbrechen"], null)
        .create()
    // Every option closes the dialog before running its action. The buttons are added to the
    // option column in the order they are created.
    fun knopf(titel: String, aktion: () -> Unit) = ui.knopfText(titel) { dialog.dismiss(); aktion() }
        .apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        .also { knoepfe.addView(it, ui.voll()) }

    knopf(Texte["link.neuerTab"]) { alsTab(tab.privat) }
    // The private option is offered only from a normal tab. A private tab's first option already
    // opens a private tab.
    if (!tab.privat) knopf(Texte["link.privat"]) { alsTab(privat = true) }
    // The copy uses the target with its tracking parameters removed.
    knopf(Texte["link.kopieren"]) { kopiere(Teilen.sauber(ziel)) }
    dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Farben.akzent) }
    dialog.show()
}

// --- Kamera --------------------------------------------------------------------

/**
 * Mehrere Treffer stehen zur Wahl; ein einziger wird sofort umgesetzt.
 */
fun MainActivity.zeigeKameraErgebnis(funde: List<KameraErgebnis>) {
    // A single result is acted on right away with no sheet. Zero results show a hint and a retry
    // button, and two or more results offer one button each.
    if (funde.size == 1) {
        verarbeite(funde[0])
        return
    }
    blaetter.zeige(Texte["kamera.titel"]) { b ->
        if (funde.isEmpty()) {
            b.addView(ui.text(Texte["kamera.hinweis"], 16f, Farben.textGedimmt)
                .apply { setPadding(ui.dp(6), ui.dp(20), ui.dp(6), ui.dp(20)) })
            b.addView(ui.grosserKnopf(Texte["kamera.titel"]) { blaetter.alleZu(); starteKamera() }, ui.voll())
            return@zeige
        }
        for (f in funde) {
            // The kinds of result are matched exhaustively, and each kind gets its own button
            // label.
            val titel = when (f) {
                is KameraErgebnis.Adresse ->
                    "${Texte["kamera.adresseOeffnen"]}: ${Uri.parse(f.url).host ?: f.url}"
                is KameraErgebnis.Code -> "${Texte["kamera.codeSuchen"]} (${f.code})"
                is KameraErgebnis.Text -> Texte["kamera.textLesen"]
            }
            b.addView(ui.grosserKnopf(titel) { blaetter.alleZu(); verarbeite(f) },
                ui.voll().apply { topMargin = ui.dp(14) })
        }
    }
}

/**
 * Was hinter einem QR-Code steckt, bevor Nemo die Adresse öffnet: das Ziel,
 * Prüfhinweise und die Zahl der Tracking-Anhängsel.
 */
fun MainActivity.zeigeQRPruefung(adresse: String) {
    val ziel = LinkZiel.von(adresse)
    // Warnings are computed once from the resolved target, before the sheet is drawn.
    val hinweise = QRPruefung.hinweise(ziel)
    val anhaengsel = Teilen.anzahlTracking(ziel)
    blaetter.zeige(Texte["qr.titel"]) { b ->
        val kopf = ui.abschnitt(b, Texte["link.fuehrtZu"])
        ui.zeile(kopf, Uri.parse(ziel).host ?: ziel, ziel)
        val prüf = ui.abschnitt(b, Texte["qr.pruefung"], Texte["qr.tipp"])
        if (hinweise.isEmpty()) {
            ui.zeile(prüf, Texte["qr.keine"], symbol = R.drawable.nemo_haken, symbolRang = Farben.erfolg)
        }
        for (h in hinweise) {
            ui.zeile(prüf, h, symbol = R.drawable.nemo_hinweis, symbolRang = Farben.warnung)
        }
        // The tracking row appears only when the target carries at least one tracking parameter.
        if (anhaengsel > 0) {
            ui.zeile(prüf, Texte["link.tracking"].replace("{count}", "$anhaengsel"),
                symbol = R.drawable.nemo_schild, symbolRang = Farben.textGedimmt)
        }
        b.addView(ui.grosserKnopf(Texte["qr.oeffnen"]) {
            blaetter.alleZu()
            oeffne(ziel)
        }, ui.voll().apply { topMargin = ui.dp(18) })
    }
}

// --- Onboarding --------------------------------------------------------------

fun MainActivity.zeigeEinfuehrung() {
    // Declared outside the builder, so each redraw shows the step reached so far.
    var schritt = 0
    val schritte = listOf(
        Triple(R.drawable.nemo_globus, "einf.1titel", "einf.1text"),
        Triple(R.drawable.nemo_schild, "einf.2titel", "einf.2textAndroid"),
        Triple(R.drawable.nemo_schloss, "einf.3titel", "einf.3text"),
    )
    // Set before the sheet opens. When it closes, the intro is marked as seen, the handler removes
    // itself so it runs once, and a rebuild follows if one is needed.
    blaetter.beiZu = {
        Einst.einfuehrungGesehen = true
        blaetter.beiZu = null
        neuAufbauenWennNoetig()
    }
    blaetter.zeige("Nemo") { b ->
        b.gravity = Gravity.CENTER_HORIZONTAL
        // The first step shows the wordmark and slogan in place of its symbol, so that step's
        // symbol is never drawn.
        val (symbol, titel, text) = schritte[schritt]
        b.addView(View(this), LinearLayout.LayoutParams(1, ui.dp(40)))
        if (schritt == 0) {
            b.addView(ui.text("Nemo", 44f, Farben.akzent, true).apply { gravity = Gravity.CENTER }, ui.voll())
            b.addView(ui.text(Texte["einf.slogan"], 16f, Farben.textGedimmt).apply {
                gravity = Gravity.CENTER; setTypeface(typeface, Typeface.ITALIC); setPadding(0, ui.dp(10), 0, 0) }, ui.voll())
        } else {
            b.addView(ui.symbol(symbol, Farben.akzent, 64),
                LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)))
        }
        b.addView(ui.text(Texte[titel], 24f, Farben.textHell, true)
            .apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(24), 0, ui.dp(12)) }, ui.voll())
        b.addView(ui.text(Texte[text], 17f, Farben.text).apply { gravity = Gravity.CENTER }, ui.voll())

        // Auf der letzten Seite lässt sich der einfache Modus gleich einschalten.
        if (schritt == schritte.size - 1) {
            ui.schalter(ui.abschnitt(b), Texte["einfach.titel"], Texte["einfach.hinweis"], Einst.einfach) {
                Einst.einfach = it
            }
        }

        b.addView(ui.waagerecht().apply {
            gravity = Gravity.CENTER; setPadding(0, ui.dp(28), 0, ui.dp(16))
            // One dot per step. The dot at the current index is drawn in the accent colour.
            for (i in schritte.indices) addView(View(this@zeigeEinfuehrung).apply {
                background = ui.rund(if (i == schritt) Farben.akzent else Farben.textGedimmt, 4)
            }, LinearLayout.LayoutParams(ui.dp(8), ui.dp(8)).apply { marginStart = ui.dp(4); marginEnd = ui.dp(4) })
        }, ui.voll())

        // Every step but the last advances and redraws the sheet. The last one closes it, and that
        // close runs the handler above.
        b.addView(ui.grosserKnopf(if (schritt < schritte.size - 1) Texte["einf.weiter"] else Texte["einf.los"]) {
            if (schritt < schritte.size - 1) {
                schritt++
                blaetter.aktualisiere()
            } else blaetter.alleZu()
        }, ui.voll())
    }
}
