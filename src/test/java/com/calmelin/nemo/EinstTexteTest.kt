/*
 * Checks the default values in Einst and how scrollMinuten handles a rejected value. It also
 * checks that only page-related settings notify beiSeitenAenderung and appear in seitenKonfig, and
 * how Texte chooses a language from the device's locale list.
 */
package com.calmelin.nemo

import android.os.LocaleList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln unter den Einstellungen: Standards, Meldungen der Seiten-Einstellungen, Gerätesprache. */
@RunWith(RobolectricTestRunner::class)
class EinstTexteTest {

    @Test
    fun standardsUndUngueltigeMinuten() {
        assertTrue(Einst.cookieAblehnen && Einst.formularMarkieren && Einst.trickErkennung &&
            Einst.suchvorschlaege && Einst.preisverlauf)
        assertFalse(Einst.sparen || Einst.seitenDunkel || Einst.scrollBremse || Einst.einfach || Einst.adressleisteUnten)
        assertEquals(listOf("standard", "kacheln", "aus", "", 30),
            listOf(Einst.darstellung, Einst.startLesezeichen, Einst.farbfilter, Einst.sprache, Einst.scrollMinuten))
        assertEquals(Werbeblocker.Stufe.STRENG, Werbeblocker.stufe)
        Einst.scrollMinuten = 45
        assertEquals(45, Einst.scrollMinuten)
        Einst.scrollMinuten = 20
        // Setting 20 reads back 30 rather than the earlier 45, so a rejected value falls back to
        // the default, not to the last accepted one.
        assertEquals(30, Einst.scrollMinuten)
    }

    @Test
    fun nurSeitenEinstellungenMeldenSich() {
        var n = 0
        // Counts notifications, so each page setting that is assigned here must fire exactly once.
        val hoerer: () -> Unit = { n++ }
        Einst.beiSeitenAenderung += hoerer
        try {
            Einst.seitenDunkel = true; Einst.leseschrift = true; Einst.zeilenabstand = true
            Einst.ablenkungsfrei = true; Einst.cookieAblehnen = false; Einst.formularMarkieren = false
            Einst.trickErkennung = false; Einst.farbfilter = "kontrast"
            assertEquals(8, n)
            Einst.adressleisteUnten = true; Einst.einfach = true; Einst.suchvorschlaege = false
            Einst.preisverlauf = false; Einst.scrollBremse = true; Einst.darstellung = "dunkel"
            // The count stays at 8, so none of these settings notifies page listeners.
            assertEquals(8, n)
            val k = Einst.seitenKonfig()
            assertEquals("kontrast", k.getString("farbfilter"))
            assertTrue(k.getBoolean("seitenDunkel") && k.getBoolean("ablenkungsfrei"))
            assertFalse(k.getBoolean("cookieAblehnen") || k.getBoolean("trickErkennung"))
        } finally {
            // The listener is removed even if an assertion fails, so other tests do not count its
            // calls.
            Einst.beiSeitenAenderung -= hoerer
        }
    }

    @Test
    fun geraeteSpracheNachVorliebeMitSonderfaellen() {
        val vorher = LocaleList.getDefault()
        fun mit(tags: String): String {
            // Sets the device's locale list and returns the language that Texte derives from it.
            LocaleList.setDefault(LocaleList.forLanguageTags(tags))
            return Texte.geraeteSprache()
        }
        try {
            assertEquals("en-US", mit("en-US,de"))
            // en-US keeps its region, while en-GB falls back to plain "en".
            assertEquals("en", mit("en-GB,en-US"))
            // An unknown first tag is skipped and the next one is used, so de-AT gives "de".
            assertEquals("de", mit("xx-XX,de-AT"))
            // Old or alternate codes map to the expected ones, so nb gives "no" and iw gives "he".
            assertEquals("no", mit("nb-NO"))
            assertEquals("he", mit("iw-IL"))
            // If no tag is known, the result is "en".
            assertEquals("en", mit("xx"))
            // Leer oder unbekannt folgt dem Gerät.
            mit("de-CH")
            Texte.setze("")
            assertEquals("de", Texte.kuerzel)
            Texte.setze("en")
            // An unknown code such as "zz" falls back to the device language, replacing the "en"
            // set just before.
            Texte.setze("zz")
            assertEquals("de", Texte.kuerzel)
            assertEquals("de", Einst.angezeigteSprache)
            Einst.sprache = "en"
            assertEquals("en", Einst.angezeigteSprache)
            assertEquals("Settings", Texte["einst.titel"])
        } finally {
            // Restores the original locale list so that later tests see the device language
            // unchanged.
            LocaleList.setDefault(vorher)
        }
    }
}
