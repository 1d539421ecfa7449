/*
 * Checks the first start and the restoring of tabs. The first launch shows the start page with a
 * sheet open, and closing it marks the introduction as seen. A later launch rebuilds the tabs from
 * the saved prefs.
 */
package com.calmelin.nemo

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun ersterStartZeigtEinfuehrungDannStellenTabsSichWiederHer() {
        val erst = Hilfe.starte()
        assertEquals(NemoTab.Anzeige.START, erst.aktiverTab.anzeige)
        assertTrue(erst.blaetter.offen)
        erst.blaetter.alleZu()
        assertTrue(Einst.einfuehrungGesehen)

        val seite = Hilfe.seite("/a", "Seite A")
        // Index 1 selects the second saved tab, so after the restart that tab is active and loads
        // its page.
        Einst.prefs.edit().putString("nemo.tabs", JSONArray(listOf("", seite)).toString())
            .putInt("nemo.aktiverTab", 1).apply()
        val a = Hilfe.starte()
        assertFalse(a.blaetter.offen)
        assertEquals(2, TabVerwaltung.tabs.size)
        assertEquals(NemoTab.Anzeige.START, TabVerwaltung.tabs[0].anzeige)
        Hilfe.warte { a.aktiverTab.seitenTitel == "Seite A" }
        assertEquals(seite, a.aktiverTab.adresse)
    }
}
