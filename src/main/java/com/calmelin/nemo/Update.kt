package com.calmelin.nemo

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sucht hoechstens einmal am Tag still nach einer neueren Version, anhand
 * einer statischen JSON-Datei, und bietet sie nur an, wenn es eine gibt.
 */
object Update {

    const val ADRESSE = "https://downloads.example/desktop/app-android.json"
    private const val LETZTE = "update.letzteAbfrage"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val TAG_MS = 24 * 60 * 60 * 1000L

    /** Hoechstens ein Abgleich am Tag, ohne Anzeige, solange kein Update vorliegt. */
    fun pruefe(activity: MainActivity) {
        val prefs = activity.getSharedPreferences("nemo", Context.MODE_PRIVATE)
        val jetzt = System.currentTimeMillis()
        // A stored 0 means never checked, so the first check always runs; a clock set back skips
        // checks until a day after the stored time.
        if (jetzt - prefs.getLong(LETZTE, 0) < TAG_MS) return
        // Network access runs on its own thread, off the main thread.
        Thread {
            try {
                val verbindung = URL(ADRESSE).openConnection() as HttpURLConnection
                verbindung.connectTimeout = 8_000
                verbindung.readTimeout = 8_000
                verbindung.useCaches = false
                verbindung.instanceFollowRedirects = true
                val text = try {
                    // On any status other than 200 no time is stored, so the next call checks
                    // again.
                    if (verbindung.responseCode != 200) return@Thread
                    verbindung.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    verbindung.disconnect()
                }
                // Vermerken, damit weitere Abfragen am selben Tag ausbleiben.
                prefs.edit().putLong(LETZTE, jetzt).apply()
                // The time is already stored, so a malformed file still counts as today's check;
                // missing keys throw and end silently in the catch.
                val json = JSONObject(text)
                val neu = json.getLong("versionCode")
                val name = json.getString("versionName")
                val adresse = json.getString("url")
                if (neu > eigeneVersion(activity) && adresse.startsWith("https://")) {
                    activity.runOnUiThread {
                        // The activity may be finishing by the time the answer arrives; then
                        // nothing is shown.
                        if (!activity.isFinishing) zeigeUpdate(activity, name, adresse)
                    }
                }
            } catch (_: Exception) {
                // Fehler bleiben still.
            }
        }.start()
    }

    private fun eigeneVersion(activity: MainActivity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28 on; older versions only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else info.versionCode.toLong()
    }
}
