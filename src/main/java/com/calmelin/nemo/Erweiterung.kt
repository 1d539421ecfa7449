package com.calmelin.nemo

import android.os.Handler
import android.os.Looper

import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.WebExtension

/**
 * Die eingebaute Seiten-Erweiterung aus den assets. Der Hintergrund
 * bekommt die Konfig über einen Port, jeder Tab redet über seinen
 * eigenen Kanal.
 */
object Erweiterung {

    private const val KANAL = "nemo"
    private var ext: WebExtension? = null
    private var hintergrund: WebExtension.Port? = null
    private var letzteKonfig: JSONObject? = null
    private val wartende = mutableListOf<() -> Unit>()   // Aufgaben, die warten, bis die Erweiterung geladen ist
    private val haupt = Handler(Looper.getMainLooper())

    val bereit get() = ext != null

    /** Installiert die eingebaute Erweiterung und arbeitet danach die wartenden Aufgaben ab */
    fun start(motor: GeckoRuntime) {
        motor.webExtensionController
            .ensureBuiltIn("resource://android/assets/erweiterung/", "nemo@calmelin.com")
            .accept({ e ->
                if (e == null) return@accept
                // This is set before the waiting tasks run, so they see bereit, and later calls to
                // wenn run at once.
                ext = e

                e.setMessageDelegate(object : WebExtension.MessageDelegate {
                    override fun onConnect(port: WebExtension.Port) {
                        hintergrund = port
                        port.setDelegate(object : WebExtension.PortDelegate {
                            override fun onPortMessage(message: Any, port: WebExtension.Port) = Unit
                            override fun onDisconnect(port: WebExtension.Port) {
                                // The identity check stops a late disconnect of an older port from
                                // clearing a newer port set in onConnect.
                                if (hintergrund === port) hintergrund = null
                            }
                        })
                        // Die letzte Konfig nachschicken, sonst den Werbeblocker senden.
                        letzteKonfig?.let { schicke(it) } ?: Werbeblocker.sende()
                    }
                }, KANAL)

                Werbeblocker.sende()
                // The list is copied and cleared first, so it is never changed while being
                // iterated.
                val warte = wartende.toList()
                wartende.clear()
                warte.forEach { it() }
            }, {
                // Keine Erweiterung, kein Beinbruch, dann eben ohne.
                val warte = wartende.toList()
                // After a failed install ext stays null, so the queued tasks still run. The task
                // from verbinde then returns without connecting its tab.
                wartende.clear()
                warte.forEach { it() }
            })
    }

    /** Sofort, wenn die Erweiterung bereit ist, sonst nach dem Start */
    fun wenn(aufgabe: () -> Unit) {
        if (ext != null) aufgabe() else wartende += aufgabe
    }

    /** Merkt sich die Konfig und schickt sie an den Hintergrund */
    fun sendeKonfig(k: JSONObject) {
        // The config is kept even with no background port open, so onConnect can resend it after
        // the next connection.
        letzteKonfig = k
        schicke(k)
    }

    private fun schicke(k: JSONObject) {
        // Without a connected background the message is dropped. The copy in letzteKonfig covers
        // that case.
        hintergrund?.postMessage(JSONObject().put("typ", "konfig").put("konfig", k))
    }

    /** Einen Tab mit der Erweiterung verbinden */
    fun verbinde(tab: NemoTab) {
        wenn {
            val ext = ext ?: return@wenn
            tab.sitzung.webExtensionController.setMessageDelegate(
                ext,
                object : WebExtension.MessageDelegate {
                    override fun onMessage(nativeApp: String, message: Any, sender: WebExtension.MessageSender): GeckoResult<Any>? {
                        // Tab handlers always run on the main thread. Returning null sends no
                        // reply.
                        if (message is JSONObject) haupt.post { tab.empfange(message) }
                        return null
                    }

                    override fun onConnect(port: WebExtension.Port) {
                        tab.kanalOffen(port)
                        port.setDelegate(object : WebExtension.PortDelegate {
                            override fun onPortMessage(message: Any, port: WebExtension.Port) {
                                if (message is JSONObject) haupt.post { tab.kanalNachricht(message) }
                            }
                            override fun onDisconnect(port: WebExtension.Port) {
                                haupt.post { tab.kanalZu(port) }
                            }
                        })
                    }
                },
                KANAL,
            )
        }
    }
}
