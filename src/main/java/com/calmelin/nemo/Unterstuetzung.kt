/*
 * Holds the recipient name and bank details as compile-time string constants.
 */
package com.calmelin.nemo

/** Bankverbindung für freiwillige Unterstützung. */
object Unterstuetzung {
    const val EMPFAENGER = "Muster Projekt"
    const val IBAN = "DE00 0000 0000 0000 0000 00"
    const val BIC = "XXXXDEXXXXX"
}
