package com.calmelin.nemo

/** Ein Adressleisten-Vorschlag (virtuelle Autocomplete-Zeile).
 *
 *  Art SEITE  — eine lokale URL (Lesezeichen/Verlauf), [adresse] gesetzt.
 *  Art INDEX  — Suche im Index (Volltext), [adresse] null.
 *  Art LETZTE_SUCHE — früher eingetippte Suche, wird lokal gespeichert. */
class Vorschlag(
    val text: String,
    val art: Art,
    val adresse: String? = null,
) {
    /**
     * Not a data class, so two Vorschlag values are only equal when they are the same instance.
     */
    enum class Art { LETZTE_SUCHE, SEITE, INDEX }
}
