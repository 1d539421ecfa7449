package com.calmelin.nemo

/**
 * Löscht gespeicherte Websitedaten über den Speicher des laufenden Motors.
 */
object Websitedaten {

    /** Ohne laufenden Motor geschieht nichts. */

    fun loesche(basis: String) {
        // The result is not awaited, so callers get no confirmation that anything was cleared.
        NemoApp.laufenderMotor()?.storageController
            ?.clearDataFromBaseDomain(basis, 512L)
    }

    fun loescheAlle() {
        NemoApp.laufenderMotor()?.storageController
            ?.clearData(512L)
    }
}
