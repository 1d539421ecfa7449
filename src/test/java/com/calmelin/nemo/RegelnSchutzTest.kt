/*
 * Rule tests without UI for page actions: warnings for QR links, unwrapping known redirect links,
 * stripping tracking parameters, blocker levels and per-site exceptions. Expected warnings come
 * from Texte, so the checks hold in any language. The blocker tests change shared state in
 * Werbeblocker and Einst.prefs, so they set or clear it before checking.
 */
package com.calmelin.nemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln unter den Seitenaktionen: QR-Prüfung, Link-Ziel, saubere Links, Blocker-Stufen und Ausnahmen. */
@RunWith(RobolectricTestRunner::class)
class RegelnSchutzTest {

    @Test
    fun qrHinweiseJeBefund() {
        fun h(url: String) = QRPruefung.hinweise(url)
        fun marke(m: String, adr: String) = Texte["qr.marke"].replace("{marke}", m).replace("{adresse}", adr)
        // Neither a brand on its own domain nor a file ending in the query gives a warning.
        assertEquals(emptyList<String>(), h("https://www.paypal.com/signin"))
        assertEquals(emptyList<String>(), h("https://example.com/hilfe?datei=app.apk"))
        // Plain http, a numeric IP and an .APK path in any case give three warnings, in this
        // order.
        assertEquals(listOf(Texte["qr.unsicher"], Texte["qr.ip"], Texte["qr.datei"]), h("http://192.168.0.10/update.APK"))
        assertEquals(listOf(Texte["qr.kurzlink"]), h("https://bit.ly/3xY"))
        assertEquals(listOf(Texte["qr.zeichen"]), h("https://xn--bcher-kva.example/"))
        // A host that contains a brand name gets the brand hint with the real domain; a
        // hyphen-split name still matches.
        assertEquals(listOf(marke("PayPal", "paypal.com")), h("https://paypalsecure.example.com/login"))
        assertEquals(listOf(marke("DHL", "dhl.de")), h("https://d-h-l.example.net/paket"))
        // Nur ein Markenhinweis je Link, in der Reihenfolge der Markenliste.
        assertEquals(listOf(marke("PayPal", "paypal.com")), h("https://amazon-paypal.example.org/"))
    }

    @Test
    fun linkZielLoestBekannteWeiterleitungenAuf() {
        val ziel = "https://ziel.example/a?b=1"
        val enc = "https%3A%2F%2Fziel.example%2Fa%3Fb%3D1"
        // The target is taken from q, url or u and percent-decoded.
        assertEquals(ziel, LinkZiel.von("https://www.google.de/url?q=$enc&sa=t"))
        // When q is not a URL, url supplies the target.
        assertEquals(ziel, LinkZiel.von("https://www.google.com/url?q=suchwort&url=$enc"))
        assertEquals(ziel, LinkZiel.von("https://lm.facebook.com/l.php?u=$enc"))
        assertEquals(ziel, LinkZiel.von("https://out.reddit.com/t3?url=$enc"))
        assertEquals(ziel, LinkZiel.von("https://eur01.safelinks.protection.outlook.com/?url=$enc&data=x"))
        // Links stay unchanged when the path is not a redirect path, the parameter is not a URL,
        // the host is unknown or the scheme is not http.
        for (bleibt in listOf("https://www.google.com/search?q=$enc", "https://l.facebook.com/l.php?u=kein-ziel",
            "https://andere.example/url?q=$enc", "mailto:a@b.example")) assertEquals(bleibt, LinkZiel.von(bleibt))
    }

    @Test
    fun sauberEntferntNurTrackingUndBehaeltRest() {
        // Tracking names match in any case; other parameters keep their order and encoding, and
        // the fragment stays.
        assertEquals("https://a.example/p?id=5&q=a%20b#teil",
            Teilen.sauber("https://a.example/p?UTM_Source=x&id=5&fbclid=y&q=a%20b#teil"))
        // When only tracking parameters were present, the whole query goes.
        assertEquals("https://a.example/p#teil", Teilen.sauber("https://a.example/p?utm_medium=x&gclid=1#teil"))
        assertEquals("https://a.example/p", Teilen.sauber("https://a.example/p"))
        // Two of the three parameters are tracking, regardless of case.
        assertEquals(2, Teilen.anzahlTracking("https://a.example/p?utm_medium=x&id=1&Gclid=1"))
    }

    @Test
    fun stufenEntscheidenWasGeblocktWird() {
        Werbeblocker.stufe = Werbeblocker.Stufe.STRENG
        // The strict level matches hosts in any case and subdomains of listed domains.
        assertTrue(Werbeblocker.enthaelt("ad.Doubleclick.net"))
        assertTrue(Werbeblocker.enthaelt("www.google-analytics.com"))
        // A host that merely contains a listed word does not match.
        assertFalse(Werbeblocker.enthaelt("analytics.example.com"))
        Werbeblocker.stufe = Werbeblocker.Stufe.STANDARD
        // The standard level lets this ad host through but still blocks the analytics host.
        assertFalse(Werbeblocker.enthaelt("ad.doubleclick.net"))
        assertTrue(Werbeblocker.enthaelt("www.google-analytics.com"))
        assertTrue(Werbeblocker.wirktAuf("seite.example"))
        Werbeblocker.stufe = Werbeblocker.Stufe.AUS
        assertFalse(Werbeblocker.wirktAuf("seite.example"))
        Einst.prefs.edit().putString("nemo.blocker", "unbekannt").apply()
        // An unknown stored value falls back to the strict level.
        assertEquals(Werbeblocker.Stufe.STRENG, Werbeblocker.stufe)
    }

    @Test
    fun ausnahmenGeltenFuerUnterseitenUndPrivatNurVoruebergehend() {
        // Clears temporary exceptions that earlier tests may have left.
        Werbeblocker.leereTemporaere()
        Werbeblocker.umschalten("www.Shop.example", privat = false)
        assertTrue(Werbeblocker.istAusnahme("kasse.shop.example"))
        assertFalse(Werbeblocker.istAusnahme("meinshop.example"))
        assertFalse(Werbeblocker.wirktAuf("shop.example"))
        // Abschalten über eine Unterseite nimmt die Ausnahme der ganzen Seite zurück.
        Werbeblocker.umschalten("kasse.shop.example", privat = false)
        assertFalse(Werbeblocker.istAusnahme("shop.example"))

        Werbeblocker.umschalten("geheim.example", privat = true)
        assertTrue(Werbeblocker.istAusnahme("geheim.example"))
        // A private exception is not written to the stored list.
        assertEquals("[]", Einst.prefs.getString("nemo.blockerAusnahmen", null))
        Werbeblocker.leereTemporaere()
        assertFalse(Werbeblocker.istAusnahme("geheim.example"))
    }
}
