package com.calmelin.nemo

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebRequestError

/**
 * Tab-Verwaltung mit Gecko-Delegates: hält die offenen Tabs, den aktiven Tab und den
 * Vergleichs-Tab und sichert die normalen Tabs in den Einstellungen.
 *
 * Schließt der letzte Inkognito-Tab, werden die temporären Daten des Werbeblockers
 * verworfen (Werbeblocker.leereTemporaere).
 */
object TabVerwaltung {
    private const val SCHLUESSEL_TABS = "nemo.tabs"
    private const val SCHLUESSEL_AKTIV = "nemo.aktiverTab"
    private var gestartet = false

    val tabs: MutableList<NemoTab> = mutableListOf()
    var aktiv: NemoTab? = null
    /** Zweiter Tab für die Vergleichsansicht (Split); null = keine Teilung. */
    var vergleich: NemoTab? = null
    var ui: Oberflaeche? = null
    /** Zuletzt geschlossene Tabs (gemerkte Adressen), für "Zuletzt geschlossen". */
    val geschlossen: MutableList<String> = mutableListOf()

    fun starte() {
        if (gestartet) return
        gestartet = true
        // Tabs leben zwischen den Sitzungen weiter. Gesicherte Seiten werden als
        // wartende Adresse vorgemerkt.
        val gespeichert = Einst.prefs.getString(SCHLUESSEL_TABS, null)
            ?.let { json ->
                List(JSONArray(json).length()) { JSONArray(json).getString(it) }
            } ?: emptyList()
        gespeichert.forEach { adresse ->
            val tab = lege()
            // Only entries with a host become pages waiting to load. Any other entry restores as a
            // blank tab, so the position of every saved tab is kept.
            if (Uri.parse(adresse).host != null) {
                tab.anzeige = NemoTab.Anzeige.SEITE
                tab.adresse = adresse
                tab.wartendeAdresse = adresse
            }
            tabs.add(tab)
        }
        if (tabs.isEmpty()) tabs.add(lege())
        aktiv = tabs[Einst.prefs.getInt(SCHLUESSEL_AKTIV, 0).coerceIn(0, tabs.size - 1)]
    }

    /** Sichert offene (normale) Tabs; beim App-Start stellt starte() sie wieder her. */
    fun sichere() {
        // Inkognito-Tabs leben nur in dieser Sitzung und werden nicht gesichert.
        val zuSichern = tabs.filter { !it.privat }
        // Non-page tabs still take a slot, so the index stored under SCHLUESSEL_AKTIV matches the
        // restored list.
        val adressen = zuSichern.map { if (it.anzeige == NemoTab.Anzeige.SEITE) it.adresse else "" }
        Einst.prefs.edit()
            .putString(SCHLUESSEL_TABS, JSONArray(adressen).toString())
            .putInt(SCHLUESSEL_AKTIV, zuSichern.indexOf(aktiv).coerceAtLeast(0))
            .apply()
    }

    fun lege(privat: Boolean = false, sitzung: GeckoSession? = null): NemoTab {
        val tab = NemoTab(privat, sitzung)
        richteEin(tab)
        // A session passed in comes from onNewSession and is handed back to Gecko unopened.
        // GeckoView requires such a session not to be open, so only self-created sessions are
        // opened here.
        if (sitzung == null) tab.sitzung.open(NemoApp.motor())
        Erweiterung.verbinde(tab)
        return tab
    }

    /** Neuer leerer Tab (optional inkognito), wird aktiv. */
    fun neuerTab(privat: Boolean = false): NemoTab {
        val tab = lege(privat)
        tab.fokusGewuenscht = true
        tabs.add(tab)
        waehle(tab)
        return tab
    }

    fun oeffneInNeuemTab(adresse: String, privat: Boolean = false) {
        val tab = lege(privat)
        tabs.add(tab)
        waehle(tab)
        tab.lade(adresse)
        ui?.zeigeTab(tab)
    }

    fun waehle(tab: NemoTab) {
        // A tab cannot be both active and comparison pane, so choosing the comparison tab ends the
        // split.
        if (vergleich === tab) vergleich = null
        aktiv = tab
        ui?.zeigeTab(tab)
        ui?.tabsGeaendert()
    }

    fun schliesse(tab: NemoTab) {
        val i = tabs.indexOf(tab)
        if (i < 0) return
        tabs.removeAt(i)
        if (vergleich === tab) vergleich = null
        // Für "Tab wiederherstellen": Adresse merken (Inkognito nicht).
        if (!tab.privat && tab.anzeige == NemoTab.Anzeige.SEITE && tab.adresse.isNotEmpty()) {
            geschlossen.add(tab.adresse)
            // Keeps at most the 10 most recent addresses and drops the oldest first.
            while (geschlossen.size > 10) geschlossen.removeAt(0)
        }
        tab.sitzung.close()
        // Checked after removal, so this triggers only when the last private tab closes.
        if (tab.privat && tabs.none { it.privat }) Werbeblocker.leereTemporaere()
        // There is always at least one tab; closing the last one replaces it with a blank normal
        // tab.
        if (tabs.isEmpty()) {
            val neu = lege()
            tabs.add(neu)
            waehle(neu)
        } else if (tab === aktiv) {
            // Selects the tab that moved into the closed slot, or the new last tab. With A,B,C,
            // closing B (i=1) selects C; closing C (i=2) selects min(2,1)=1, which is B.
            waehle(tabs[minOf(i, tabs.size - 1)])
        } else {
            ui?.tabsGeaendert()
        }
    }

    /** Stellt den zuletzt geschlossenen Tab wieder her (in einem neuen Tab). */
    fun oeffneGeschlossenen() {
        val adresse = geschlossen.removeLastOrNull() ?: return
        oeffneInNeuemTab(adresse)
    }

    /** Neuer Tab, gepaart mit dem aktuellen zur Vergleichsansicht (nebeneinander). */
    fun vergleicheMitNeuemTab() {
        val alt = aktiv
        // neuerTab goes through waehle, which clears vergleich, so the old tab is set as
        // comparison only afterwards.
        neuerTab()
        vergleich = alt
        ui?.tabsGeaendert()
    }

    /** Wählt einen zweiten Tab für die Vergleichsansicht; der aktive Tab selbst wird ignoriert. */
    fun vergleiche(mit: NemoTab) {
        if (mit !== aktiv) {
            vergleich = mit
            ui?.tabsGeaendert()
        }
    }

    /** Tauscht die beiden Panes der Vergleichsansicht. */
    fun tauscheVergleich() {
        // Swaps the panes: the comparison tab becomes active and the old active tab becomes the
        // comparison.
        val andererTab = vergleich ?: return
        vergleich = aktiv
        aktiv = andererTab
        ui?.zeigeTab(andererTab)
        ui?.tabsGeaendert()
    }

    private fun richteEin(tab: NemoTab) {
        val session = tab.sitzung

        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(
                s: GeckoSession, url: String?, perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>, userGesture: Boolean
            ) {
                // about:- und data:-Adressen nicht als Adresse übernehmen
                if (url == null || url.startsWith("about:") || url.startsWith("data:")) return
                // The page report is reset only when the URL actually changes, so repeated
                // location events for the same URL keep it.
                if (url != tab.adresse) {
                    // Neue Seite: Seitenzustand zurücksetzen
                    tab.bericht = SeitenBericht()
                    tab.alterAus = null
                }
                tab.adresse = url
                tab.sicher = url.startsWith("https://", ignoreCase = true)
                tab.geaendert()
            }

            override fun onCanGoBack(s: GeckoSession, kann: Boolean) { tab.kannZurueck = kann; tab.geaendert() }
            override fun onCanGoForward(s: GeckoSession, kann: Boolean) { tab.kannVor = kann; tab.geaendert() }

            override fun onLoadError(
                s: GeckoSession, uri: String?, error: WebRequestError
            ): GeckoResult<String>? = GeckoResult.fromValue(ui?.fehlerSeite())

            override fun onLoadRequest(
                s: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest
            ): GeckoResult<AllowOrDeny>? {
                // Returning null lets Gecko load normally, also for URIs without a scheme.
                val scheme = Uri.parse(request.uri).scheme?.lowercase() ?: return null
                val intern = listOf("http", "https", "about", "data", "blob", "file", "resource", "moz-extension", "view-source")
                if (scheme in intern) return null
                // Other schemes are handed to the system and the load in Gecko is denied.
                NemoApp.oeffneExtern(request.uri)    // z. B. mailto:/tel: außerhalb von Nemo öffnen
                return GeckoResult.deny()
            }

            override fun onNewSession(s: GeckoSession, uri: String): GeckoResult<GeckoSession> {
                // Angeforderte neue Fenster (target=_blank, window.open) werden Tabs,
                // privat nur innerhalb einer privaten Sitzung. Direkt nach der Quelle
                // eingereiht, damit sie neben ihrem Ursprungs-Tab hängen.
                val neu = lege(tab.privat, NemoTab.neueSitzung(tab.privat))
                neu.anzeige = NemoTab.Anzeige.SEITE
                neu.adresse = uri
                val quelle = tabs.indexOf(tab)
                // If the source tab is no longer in the list, the new tab is appended at the end.
                val position = if (quelle < 0) tabs.size else quelle + 1
                tabs.add(position, neu)
                // Erst nach der Rückgabe der Sitzung an Gecko zum neuen Tab wechseln.
                Handler(Looper.getMainLooper()).post { waehle(neu) }
                return GeckoResult.fromValue(neu.sitzung)
            }
        }

        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(s: GeckoSession, url: String) { tab.laedt = true; tab.geaendert() }
            override fun onPageStop(s: GeckoSession, success: Boolean) {
                tab.laedt = false; tab.fortschritt = 0
                // History is written here once loading ends. Title changes during loading are
                // skipped in onTitleChange and recorded at this point instead. Private tabs are
                // never recorded.
                if (success && !tab.privat) Datenbank.merke(tab.adresse, tab.seitenTitel)
                tab.geaendert()
            }
            override fun onProgressChange(s: GeckoSession, progress: Int) { tab.fortschritt = progress; tab.geaendert() }
        }

        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onTitleChange(s: GeckoSession, title: String?) {
                tab.seitenTitel = title.orEmpty()
                if (!tab.privat && !tab.laedt) Datenbank.merke(tab.adresse, tab.seitenTitel)
                tab.geaendert()
            }
            override fun onCloseRequest(s: GeckoSession) { schliesse(tab) }
            override fun onContextMenu(s: GeckoSession, screenX: Int, screenY: Int, element: GeckoSession.ContentDelegate.ContextElement) {
                val ziel = element.linkUri ?: return
                ui?.linkVorschau(tab, ziel)
            }
            override fun onExternalResponse(s: GeckoSession, response: org.mozilla.geckoview.WebResponse) {
                Downloads.beginne(response)
            }
            // Nach Absturz oder Beenden des Inhaltsprozesses den Tab schließen
            // und seine Adresse in einem frischen Tab neu öffnen.
            override fun onCrash(s: GeckoSession) {
                // Address and mode are captured first because schliesse closes the session. If
                // this was the only tab, schliesse also adds a blank tab before the reopened one.
                val adresse = tab.adresse
                val privat = tab.privat
                schliesse(tab)
                if (adresse.isNotEmpty()) oeffneInNeuemTab(adresse, privat)
            }
            // A killed content process gets the same handling as a crash.
            override fun onKill(s: GeckoSession) { onCrash(s) }
        }

        session.permissionDelegate = object : GeckoSession.PermissionDelegate {
            // Android-Rechte über die Oberfläche anfragen. Ohne Rechteliste
            // wird zugestimmt, ohne Oberfläche abgelehnt.
            override fun onAndroidPermissionsRequest(
                s: GeckoSession, permissions: Array<String>?, callback: GeckoSession.PermissionDelegate.Callback
            ) {
                // A null list grants directly, and a missing UI rejects, so the callback is always
                // answered.
                val rechte = permissions ?: run { callback.grant(); return }
                val oberflaeche = ui ?: run { callback.reject(); return }
                oberflaeche.androidRechte(rechte.copyOf()) { erlaubt ->
                    if (erlaubt) callback.grant() else callback.reject()
                }
            }

            // Dauerhafter Speicher nur außerhalb von Inkognito, Autoplay nur ohne
            // Sparmodus; alle anderen Inhaltsrechte werden abgelehnt.
            override fun onContentPermissionRequest(
                s: GeckoSession, perm: GeckoSession.PermissionDelegate.ContentPermission
            ): GeckoResult<Int> {
                val erlaubt = when (perm.permission) {
                    GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE -> !tab.privat
                    GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE -> !Einst.sparen
                    GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE -> !Einst.sparen
                    else -> false
                }
                return GeckoResult.fromValue(
                    if (erlaubt) GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW
                    else GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY
                )
            }

            // Kamera/Mikro. Der Nutzer wird gefragt; die Entscheidung gilt pro Host und Art,
            // außer in Inkognito-Tabs, dort wird jedes Mal gefragt und nichts gemerkt.
            override fun onMediaPermissionRequest(
                s: GeckoSession, uri: String, video: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
                audio: Array<out GeckoSession.PermissionDelegate.MediaSource>?, callback: GeckoSession.PermissionDelegate.MediaCallback
            ) {
                // Without a host there is no key to ask or store a decision under, so the request
                // is rejected.
                val site = Uri.parse(uri).host ?: return callback.reject()
                val kind = when {
                    video != null && audio != null -> "beides"
                    video != null -> "kamera"
                    else -> "mikrofon"
                }
                fun antwort(erlaubt: Boolean) {
                    if (erlaubt) callback.grant(video?.firstOrNull(), audio?.firstOrNull()) else callback.reject()
                }
                // A stored decision for this host and kind answers without asking. Private tabs
                // neither read nor write stored decisions.
                if (!tab.privat) Berechtigungen.entscheidung(site, kind)?.let { return antwort(it) }
                val oberflaeche = ui ?: return callback.reject()
                oberflaeche.frageMedien(tab, site, kind) { erlaubt ->
                    // Closing the question without an answer rejects this request and stores nothing.
                    if (!tab.privat && erlaubt != null) Berechtigungen.merke(site, kind, erlaubt)
                    antwort(erlaubt == true)
                }
            }
        }

    }
}
