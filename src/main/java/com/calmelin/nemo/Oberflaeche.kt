package com.calmelin.nemo

/**
 * Was die Tabs von der Oberfläche brauchen.
 */
interface Oberflaeche {
    fun zeigeTab(tab: NemoTab)
    fun tabsGeaendert()
    fun linkVorschau(tab: NemoTab, adresse: String)
    fun fehlerSeite(): String
    /**
     * Requests Android permissions; the callback receives a single Boolean result.
     */
    fun androidRechte(rechte: Array<String>, antwort: (Boolean) -> Unit)
    /** Fragt den Nutzer, ob [host] auf [art] zugreifen darf; null: ohne Antwort geschlossen. */
    fun frageMedien(tab: NemoTab, host: String, art: String, antwort: (Boolean?) -> Unit)
}
