package com.calmelin.nemo

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

/**
 * Stellt die geteilte [GeckoRuntime] bereit und initialisiert die nemo-
 * Module beim Start.
 */
class NemoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before the process check, so motor() and oeffneExtern() also work in secondary
        // processes; the lateinit throws if read before onCreate.
        app = this
        // Nur der Hauptprozess initialisiert die Module.
        if (!istHauptprozess()) return
        // Only in debuggable builds: the stack trace goes to absturz.txt in filesDir.
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            val vorher = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, fehler ->
                try {
                    File(filesDir, "absturz.txt").writeText(Log.getStackTraceString(fehler))
                } catch (_: Exception) {}
                // Passing on to the previous handler keeps the normal crash behaviour.
                vorher?.uncaughtException(thread, fehler)
            }
        }
        Einst.start(this)
        Ablage.start(this)
        Texte.start(this)
        Farben.start(this)
        Datenbank.start(this)
        Teilen.start(this)
        Standort.start(this)
        Werbeblocker.start(this)
        Downloads.start(this)
        Offline.start(this)
        Vorleser.start(this)
        Hoerer.start(this)
    }

    /** Ob dieser Prozess der Hauptprozess der App ist. */
    private fun istHauptprozess(): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getProcessName()
        else
            (getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager)
                .runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }
                ?.processName
        // If the name cannot be determined, the process counts as the main process, so the modules
        // still start.
        return name == null || name == packageName
    }

    companion object {
        private lateinit var app: NemoApp

        private var laufend: GeckoRuntime? = null

        /**
         * Liefert die [GeckoRuntime]-Instanz und erzeugt sie bei Bedarf.
         */
        fun motor(): GeckoRuntime =
            laufend ?: erzeugeMotor(app).also {
                laufend = it
                Erweiterung.start(it)
            }

        /**
         * Liefert die [GeckoRuntime] nur, wenn sie schon erzeugt wurde,
         * ohne sie zu starten.
         */
        fun laufenderMotor(): GeckoRuntime? = laufend

        private fun erzeugeMotor(app: Context): GeckoRuntime {
            // Console output only in debuggable builds.
            val entwickler = app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
            // Safe Browsing aus, ohne Anbieter.
            val blocker = ContentBlocking.Settings.Builder().safeBrowsing(0).safeBrowsingProviders().build()
            val einstellungen = GeckoRuntimeSettings.Builder()
                .contentBlocking(blocker)
                // Fernsteuerung immer aus.
                .remoteDebuggingEnabled(false)
                .consoleOutput(entwickler)
                // Zoomen auch erlauben, wenn Webseiten es sperren.
                .forceUserScalableEnabled(true)
                .build()
            return GeckoRuntime.create(app, einstellungen)
        }

        /** Übergibt einen Link (z. B. tel:, mailto:) an das System. */
        fun oeffneExtern(uri: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                app.startActivity(intent)
            } catch (_: Exception) {
                /* Kein passendes Programm installiert — kein Absturz. */
            }
        }
    }
}
