/*
 * Checks the rules behind the page report one by one, without the UI. SeitenBericht.aus must turn
 * the page script's JSON message into fields. leseDatum must accept several ISO forms within a
 * time window. Anbieter.bericht must map hosts to tracker and personalisation names. Standort must
 * find countries at the edges of the bundled IPv4 table. Preise must keep one price point per day.
 */
package com.calmelin.nemo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln unter dem Seitenbericht: Bericht, Datum, Anbieter, Standort, Preise. */
@RunWith(RobolectricTestRunner::class)
class SeitenRegelnTest {

    @Test
    fun berichtLiestDieNachrichtDesSeitenskripts() {
        // Eine Seite ohne Angaben, wie inhalt.js sie meldet: null für fehlende Links und Preis.
        val leer = SeitenBericht.aus(JSONObject("""{"typ":"bericht","seite":"https://www.youtube.com/watch","hosts":[],
            "impressum":null,"datenschutz":null,"haekchen":0,"countdown":false,"knappheit":false,"abo":false,
            "shop":false,"zahlungen":[],"preis":null,"waehrung":"","produkt":"Titel","datum":""}"""))
        // Explicit JSON nulls for the links, the price and an empty date string must all come out
        // as null, not as text.
        assertNull(leer.impressum); assertNull(leer.datenschutz); assertNull(leer.preis); assertNull(leer.datum)
        // The product text is expected to come out empty here, although the message carries one.
        assertEquals("", leer.produkt)
        assertTrue(leer.algorithmischerFeed)

        val shop = SeitenBericht.aus(JSONObject("""{"typ":"bericht","seite":"https://laden.example/p","hosts":["www.google-analytics.com"],
            "impressum":"https://laden.example/impressum","datenschutz":null,"haekchen":3,"countdown":true,"knappheit":false,
            "abo":true,"shop":true,"zahlungen":["paypal","vorkasse"],"preis":4.5,"waehrung":" eur ","produkt":" Kanne ",
            "datum":"2024-03-05"}"""))
        assertEquals("https://laden.example/impressum", shop.impressum)
        // The google-analytics host is reported under the name Google.
        assertEquals(listOf("Google"), shop.tracker)
        assertEquals(3, shop.trickAnzahl)
        assertTrue(shop.istShop)
        assertEquals(listOf("paypal", "vorkasse"), shop.zahlungen)
        assertEquals(4.5, shop.preis!!, 0.0)
        // The currency is trimmed and upper-cased (" eur " becomes "EUR"), and the product name is
        // trimmed.
        assertEquals("EUR", shop.waehrung); assertEquals("Kanne", shop.produkt)
        assertNotNull(shop.datum)
    }

    @Test
    fun leseDatumKenntDieIsoFormenUndDieGrenzen() {
        fun ms(s: String) = SeitenBericht.leseDatum(s)?.time
        // The +01:00 offset moves this one hour before the Z form below: 1_709_632_800_000 −
        // 1_709_629_200_250 = 3_599_750 ms, which is one hour less the 250 ms fraction.
        assertEquals(1_709_629_200_250L, ms("2024-03-05T10:00:00.250+01:00"))
        assertEquals(1_709_632_800_000L, ms("2024-03-05T10:00:00Z"))
        // Without a zone, the time is read in the default zone, which is what GregorianCalendar
        // uses too.
        assertEquals(GregorianCalendar(2024, 2, 5, 10, 0).timeInMillis, ms("2024-03-05T10:00:00"))
        // Trailing text after the date falls back to the date alone, at midnight.
        assertEquals(GregorianCalendar(2024, 2, 5).timeInMillis, ms("2024-03-05 abends"))
        // Der letzte Versuch ist nachsichtig: Monat 13 rollt ins nächste Jahr.
        assertEquals(GregorianCalendar(2025, 0, 1).timeInMillis, ms("2024-13-01"))
        // The lower bound excludes its own instant: midnight UTC on 1995-01-01 is rejected, and
        // one second later is accepted.
        assertNull(ms("1995-01-01T00:00:00Z"))
        assertNotNull(ms("1995-01-01T00:00:01Z"))
        // A date two days ahead is formatted in the accepted ISO form, so only its distance in the
        // future can make it rejected.
        val uebermorgen = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(Date(System.currentTimeMillis() + 2 * 86_400_000L))
        assertNull(ms(uebermorgen))
        assertNull(ms("gestern"))
    }

    @Test
    fun anbieterBenennenTrackerUndPersonalisierung() {
        val hosts = listOf("www.google-analytics.com", "googletagmanager.com", "cdn.segment.com",
            "cdn.taboola.com", "taboolasyndication.com", "optimizely.com", "bilder.example.org")
        val streng = Anbieter.bericht(hosts, "m.youtube.com")
        // Both Google hosts and both Taboola hosts collapse to one name each, cdn.segment.com is
        // reduced to segment.com, and the image host does not appear.
        assertEquals(listOf("Google", "Taboola", "optimizely.com", "segment.com"), streng.tracker)
        assertEquals(listOf("algo.abtest" to "Optimizely", "algo.empfehlungen" to "Taboola"), streng.personalisierung)
        // A YouTube host marks the page as an algorithmic feed; notyoutube.com below must not, so
        // a matching suffix alone is not enough.
        assertTrue(streng.algorithmischerFeed)
        // Auf der Stufe Standard zählt Werbung nicht als Tracker, die Empfehlungen bleiben.
        Werbeblocker.stufe = Werbeblocker.Stufe.STANDARD
        val standard = Anbieter.bericht(hosts, "notyoutube.com")
        assertEquals(listOf("Google", "optimizely.com", "segment.com"), standard.tracker)
        assertEquals(2, standard.personalisierung.size)
        assertFalse(standard.algorithmischerFeed)
    }

    @Test
    fun standortSuchtDieTabelleBisAnDieRaender() {
        fun land(ip: String) = Standort.ermittle(ip)
        // The lowest address, loopback and the broadcast address must all give Unbekannt.
        listOf("0.0.0.0", "127.0.0.1", "255.255.255.255").forEach { assertEquals(Standort.Ergebnis.Unbekannt, land(it)) }
        // Genau an der Grenze von einem Land außerhalb der EU zu einem in der EU.
        val t = File("src/main/assets/standort/ipv4-laender.bin").readBytes()
        // Bytes 0–3 of a record form its start address, big-endian. For example, 7F 00 00 01 gives
        // 0x7F000001.
        fun start(i: Int) = (0..3).fold(0L) { s, k -> (s shl 8) or (t[i * 6 + k].toLong() and 0xFF) }
        fun code(i: Int) = String(t, i * 6 + 4, 2, Charsets.US_ASCII)
        // Turns the number back into dotted form, highest byte first: 0x7F000001 becomes
        // 127.0.0.1.
        fun ip(z: Long) = (3 downTo 0).joinToString(".") { ((z shr (8 * it)) and 0xFF).toString() }
        val eu = setOf("DE", "FR", "NL", "AT", "IT", "ES", "PL", "SE", "BE", "IE")
        // Finds the first record in the EU set whose previous record is neither "ZZ" nor in that
        // set, which is a boundary between a non-EU and an EU country.
        val i = (1 until t.size / 6).first { code(it) in eu && code(it - 1).let { v -> v != "ZZ" && v !in eu } }
        assertEquals(Standort.Ergebnis.Eu(code(i)), land(ip(start(i))))
        // The address just below the record's start still belongs to the previous record, so the
        // lookup must respect both edges.
        assertEquals(Standort.Ergebnis.NichtEu(code(i - 1)), land(ip(start(i) - 1)))
    }

    @Test
    fun preiseMerkenEinenPunktJeTag() {
        val adresse = "https://laden.example/kanne"
        Preise.merke(adresse, 10.0, "EUR", "Kanne")
        // The address with ?ref=suche counts as the same product, and on the same day it replaces
        // 10.0 with 12.0 instead of adding a point.
        Preise.merke("$adresse?ref=suche", 12.0, "EUR", "")
        assertEquals(listOf(12.0), Preise.verlauf(adresse)!!.punkte.map { it.preis })
        aufGestern()
        // After aufGestern(), the unchanged price 12.0 adds no point, but the changed price 11.0
        // then does.
        Preise.merke(adresse, 12.0, "EUR", "")
        assertEquals(1, Preise.verlauf(adresse)!!.punkte.size)
        Preise.merke(adresse, 11.0, "EUR", "")
        val p = Preise.verlauf(adresse)!!
        assertEquals(listOf(12.0, 11.0), p.punkte.map { it.preis })
        // The name Kanne from the first call survives the later calls that pass an empty name.
        assertEquals("Kanne", p.name)
    }
}
