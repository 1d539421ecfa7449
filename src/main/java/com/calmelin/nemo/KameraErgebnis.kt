package com.calmelin.nemo

/**
 * The class is sealed, so a `when` over results covers exactly Code, Adresse and Text.
 */
sealed class KameraErgebnis {
    /** Ein Barcode/QR-Code, dessen Inhalt eine Nummer ist. */
    data class Code(val code: String) : KameraErgebnis()
    /** Ein erkannter Web-Link. */
    data class Adresse(val url: String) : KameraErgebnis()
    /** Erkannter schriftlicher Text. */
    data class Text(val text: String) : KameraErgebnis()
}
