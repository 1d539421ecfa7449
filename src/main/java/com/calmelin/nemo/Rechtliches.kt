/*
 * Holds fixed provider details for display, plus the date of these details and the country name in
 * the app language.
 */
package com.calmelin.nemo

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Rechtliches · Angaben zum Anbieter der App.
 */
object Rechtliches {
    const val FIRMA = "Beispiel Software"
    const val INHABER = "Max Mustermann"
    const val STRASSE = "Musterweg 1"
    const val ORT = "12345 Musterstadt"
    const val EMAIL = "kontakt@beispiel.example"
    const val TELEFON_WAHL = "+4912345678900"
    const val TELEFON_ANZEIGE = "01234 – 5678900"
    const val COPYRIGHT = "© 2026 Beispiel Software"

    /** Stand der rechtlichen Angaben. */
    val stand: Date
        get() = GregorianCalendar(2026, Calendar.OCTOBER, 15).time

    /** Landesname in der App-Sprache, sonst "Deutschland". */
    val land: String
        get() {
            // An empty language with region DE asks only for the country name, rendered in the
            // language Formatiert.sprache gives.
            val bezeichnung = Locale("", "DE").getDisplayCountry(Formatiert.sprache)
            return bezeichnung.ifEmpty { "Deutschland" }
        }
}
