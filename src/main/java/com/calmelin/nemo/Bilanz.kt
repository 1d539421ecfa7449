package com.calmelin.nemo

/**
 * Was Nemo abgewehrt hat: abgelehnte Cookie-Banner und gesehene Tracker, gezählt in den
 * Einstellungen.
 */
object Bilanz {
    private const val BANNER = "nemo.bilanz.banner"
    private const val TRACKER = "nemo.bilanz.tracker"

    val banner: Int get() = Einst.prefs.getInt(BANNER, 0)
    val tracker: Int get() = Einst.prefs.getInt(TRACKER, 0)

    fun zaehleBanner() = Einst.prefs.edit().putInt(BANNER, banner + 1).apply()

    fun zaehleTracker(anzahl: Int) {
        if (anzahl > 0) Einst.prefs.edit().putInt(TRACKER, tracker + anzahl).apply()
    }
}
