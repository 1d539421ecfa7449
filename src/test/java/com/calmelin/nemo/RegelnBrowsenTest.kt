/*
 * Robolectric tests for browsing rules: how address-bar input is classified, how site preferences
 * order results, dropping late suggestion responses, tab selection and memory on close, new
 * windows and crashes, merging history rows, and permission answers for normal and private tabs.
 * Tests that need tabs start the UI with Hilfe.starte; the others call the objects directly.
 * Because TabVerwaltung, Vorschlaege and the stores are shared objects, each test either resets
 * them or only checks its own entries.
 */
package com.calmelin.nemo

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import com.calmelin.nemo.Adresse.Eingabe
import com.calmelin.nemo.dienste.Dienste
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RegelnBrowsenTest {

    /**
     * Fifteen rounds of spaeter(20) plus a 20 ms sleep give late responses time to arrive before
     * an emptiness check.
     */
    private fun ruhe() = repeat(15) { spaeter(20); Thread.sleep(20) }

    @Test
    fun adresseNurVollUndLocalhostSonstSucheLeerNichts() {
        // Blank input gives null, meaning nothing to do.
        assertEquals(null, Adresse.erkenne("  "))
        // Spaces are trimmed, but scheme case, port and query stay as typed.
        assertEquals(Eingabe.Adresse("HTTP://127.0.0.1:8/a?b"), Adresse.erkenne(" HTTP://127.0.0.1:8/a?b "))
        // A bare scheme, or text with a space, counts as a search even when it contains a URL.
        assertEquals(Eingabe.Suche("https://"), Adresse.erkenne("https://"))
        assertEquals(Eingabe.Suche("nemo http://a.example"), Adresse.erkenne("nemo http://a.example"))
        assertEquals(Eingabe.Adresse("http://localhost"), Adresse.erkenne("localhost"))
    }

    @Test
    fun vorliebenBevorzugteVornAusgeblendeteGezaehlt() {
        Vorlieben.setze("www.weg.example", Vorlieben.Stufe.AUSGEBLENDET)
        Vorlieben.setze("www.lieb.example", Vorlieben.Stufe.BEVORZUGT)
        val (w, n, l1, o, l2) = listOf("https://www.weg.example/", "https://www.neu.example/", "https://www.lieb.example/1",
            "ohne host", "https://www.lieb.example/2").map { SuchErgebnis(it, null, null) }
        // Preferred results come first in input order (l1, l2), then the neutral ones n and o,
        // including the one without a host; the hidden w is dropped and counted as 1.
        assertEquals(listOf(l1, l2, n, o) to 1, Vorlieben.ordne(listOf(w, n, l1, o, l2)))
    }

    @Test
    fun vorschlaegeVerwerfenVeralteteAntwortenLeerNurLetzteSuchen() {
        Dienste.leiteUm()
        Vorschlaege.beiAenderung = null
        Vorschlaege.tippe("wet")
        // First confirms that an index suggestion really arrives for this input.
        spaeter(200) { Vorschlaege.liste.any { it.art == Vorschlag.Art.INDEX } }
        // Vor und nach der Anfrage an den Index verlassen: die Antwort kommt nicht mehr an.
        Vorschlaege.tippe("wett")
        // The list is cleared right after typing, so the answer to "wett" must not fill it again.
        Vorschlaege.leeren()
        ruhe()
        assertTrue(Vorschlaege.liste.isEmpty())
        Vorschlaege.tippe("wett")
        // This time the clear comes 180 ms after typing.
        spaeter(180)
        Vorschlaege.leeren()
        ruhe()
        assertTrue(Vorschlaege.liste.isEmpty())

        // Stores ten searches, s0 to s9.
        repeat(10) { LetzteSuchen.merke("s$it") }
        Vorschlaege.tippe(" ")
        // Blank input shows only recent searches, newest first, capped at eight: s9 down to s2.
        assertEquals((9 downTo 2).map { "s$it" }, Vorschlaege.liste.map { it.text })
    }

    @Test
    fun schliessenWaehltNachbarnMerktNurNormaleSeitenLetzterPrivaterLeertAusnahmen() {
        Hilfe.starte()
        val t = TabVerwaltung
        val t0 = t.aktiv!!
        val u = listOf("a", "b", "c").map { Hilfe.seite("/$it", it) }
        u.forEach { t.oeffneInNeuemTab(it) }
        // The three new tabs, after the start tab.
        val (a, b, c) = t.tabs.drop(1)
        t.waehle(b)
        // Closing the active middle tab selects its right neighbour.
        t.schliesse(b)
        assertSame(c, t.aktiv)
        // Closing the last tab selects its left neighbour.
        t.schliesse(c)
        assertSame(a, t.aktiv)
        t.schliesse(t0)
        val p1 = t.neuerTab(true)
        val p2 = t.neuerTab(true)
        Werbeblocker.umschalten("temp.example", true)
        t.schliesse(p1)
        // An exception made while private tabs are open survives until the last private tab
        // closes.
        assertTrue(Werbeblocker.istAusnahme("temp.example"))
        t.schliesse(p2)
        assertFalse(Werbeblocker.istAusnahme("temp.example"))
        // Only b and c are remembered; the start tab and private tabs are not.
        assertEquals(u.drop(1), t.geschlossen)
        t.schliesse(a)
        // Closing the last normal tab leaves one non-private start tab.
        assertEquals(NemoTab.Anzeige.START, t.tabs.single().anzeige)
        assertFalse(t.aktiv!!.privat)
        t.oeffneGeschlossenen()
        assertEquals(u[0], t.aktiv!!.adresse)
        // Reopening takes the newest entry, a, off the list, so [b, c] remains.
        assertEquals(u.drop(1), t.geschlossen)
    }

    @Test
    fun neuesFensterNebenQuelleAbsturzOeffnetNeuNeustartOhnePrivate() {
        Hilfe.starte()
        val t = TabVerwaltung
        val (ua, ub) = listOf("a", "b").map { Hilfe.seite("/$it", it) }
        t.oeffneInNeuemTab(ua)
        t.neuerTab()
        val s = t.tabs[1].sitzung
        // A window opened from tab 1 lands at index 2, right next to its source, ahead of the
        // empty tab.
        val neu = s.navigationDelegate!!.onNewSession(s, ub)!!.poll()
        assertSame(neu, t.tabs[2].sitzung)
        Hilfe.warte { t.aktiv === t.tabs[2] }
        val f = t.tabs[2]
        // A crash removes the tab and reopens its address as the last tab.
        f.sitzung.contentDelegate!!.onCrash(f.sitzung)
        assertFalse(f in t.tabs)
        assertEquals(ub, t.tabs.last().adresse)
        t.neuerTab(true)
        // Selects the reopened page; the private tab sits after it at index 4.
        t.waehle(t.tabs[3])
        val b = Hilfe.starte()
        // After restart the private tab is gone, and the others come back in order, with start
        // tabs shown as "".
        assertEquals(listOf("", ua, "", ub), t.tabs.map { if (it.anzeige == NemoTab.Anzeige.SEITE) it.adresse else "" })
        Hilfe.warte { b.aktiverTab.seitenTitel == "b" }
    }

    @Test
    fun merkeFrischtNurDieJuengsteZeileAuf() {
        // Sleeps so that successive entries get distinct times.
        fun merke(u: String?, t: String) { Datenbank.merke(u, t); Thread.sleep(3); spaeter(3) }
        val (a, b) = "https://a.example/" to "HTTP://b.example/"
        merke(a, "A")
        merke(a, " ")
        merke(a, "A2")
        merke(b, "B")
        merke(a, "A")
        listOf(null, "mailto:x@a.example", "about:blank").forEach { merke(it, "X") }
        // Visits to the newest row's URL update that row (it ends as A2); a after b adds a new
        // row; null, mailto and about:blank are not stored; the list is newest first.
        assertEquals(listOf(a to "A", b to "B", a to "A2"), Datenbank.verlauf().map { it.adresse to it.titel })
    }

    @Test
    fun rechtePrivatFragtImmerOhneHostNeinSpeicherAutoplayAndroid() {
        val act = starteOhneEinfuehrung()
        val u = Hilfe.seite("/a", "A")
        // A stored "no" for the camera on 127.0.0.1.
        Berechtigungen.merke("127.0.0.1", "kamera", false)
        val n = TabVerwaltung.aktiv!!
        val p = TabVerwaltung.neuerTab(true)
        val s = p.sitzung
        val medien = mutableListOf<Boolean>()
        // Privat fragt trotz gemerkten Neins jedes Mal und merkt nichts.
        repeat(2) {
            mediumFrage(s, u, true, medien)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Hilfe.warte()
        }
        mediumFrage(s, "data:text/html,x", true, medien)
        // The private tab asks each time despite the stored no; a data: URL without a host is
        // refused without asking.
        assertEquals(listOf(true, true, false), medien)
        // Granting in a private tab leaves the stored decisions unchanged.
        assertEquals(mapOf("127.0.0.1" to mapOf("kamera" to false)), Berechtigungen.gemerkt)

        fun inhalt(t: NemoTab, art: Int) =
            t.sitzung.permissionDelegate!!.onContentPermissionRequest(t.sitzung, ContentPermission(u, art))!!.poll()
        val (ja, nein) = ContentPermission.VALUE_ALLOW to ContentPermission.VALUE_DENY
        PermissionDelegate.run {
            // Storage is allowed in the normal tab and denied in the private one; audible autoplay
            // is allowed and location is denied.
            assertEquals(listOf(ja, nein, ja, nein), listOf(inhalt(n, PERMISSION_PERSISTENT_STORAGE), inhalt(p, PERMISSION_PERSISTENT_STORAGE),
                inhalt(n, PERMISSION_AUTOPLAY_AUDIBLE), inhalt(n, PERMISSION_GEOLOCATION)))
            Einst.sparen = true
            // In saving mode even silent autoplay is denied.
            assertEquals(nein, inhalt(n, PERMISSION_AUTOPLAY_INAUDIBLE))
        }

        val rechte = mutableListOf<Boolean>()
        val cb = object : PermissionDelegate.Callback {
            override fun grant() { rechte += true }
            override fun reject() { rechte += false }
        }
        val kamera = arrayOf(Manifest.permission.CAMERA)
        // With no Android permissions requested, the callback grants at once.
        s.permissionDelegate!!.onAndroidPermissionsRequest(s, null, cb)
        s.permissionDelegate!!.onAndroidPermissionsRequest(s, kamera, cb)
        val anfrage = shadowOf(act).lastRequestedPermission
        assertEquals(kamera.toList(), anfrage.requestedPermissions.toList())
        // A camera request opens the system request, and a denial there rejects.
        act.onRequestPermissionsResult(anfrage.requestCode, kamera, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*kamera)
        s.permissionDelegate!!.onAndroidPermissionsRequest(s, kamera, cb)
        // Once the app holds the camera permission, a new request is granted without asking again.
        assertEquals(listOf(true, false, true), rechte)
    }
}
