// Ersatz für GeckoView (org.mozilla.geckoview): WebExtension mit Port, den Delegates, MessageSender
// und dem SessionController, nur was Nemo aufruft. Es läuft kein Erweiterungsskript: die Delegates
// werden nur gehalten, damit ein Test Geckos Seite spielt (getMessageDelegate(...).onConnect(Port)
// oder onMessage, port.getDelegate().onPortMessage/onDisconnect); was die App über einen Port
// schickt, steht in Port.gesendet.
package org.mozilla.geckoview

import org.json.JSONObject

class WebExtension(val location: String, val id: String) {
    private val delegates = HashMap<String, MessageDelegate?>()

    fun setMessageDelegate(delegate: MessageDelegate?, nativeApp: String) { delegates[nativeApp] = delegate }
    fun getMessageDelegate(nativeApp: String): MessageDelegate? = delegates[nativeApp]

    interface MessageDelegate {
        fun onMessage(nativeApp: String, message: Any, sender: MessageSender): GeckoResult<Any>? = null
        fun onConnect(port: Port) {}
    }

    interface PortDelegate {
        fun onPortMessage(message: Any, port: Port) {}
        fun onDisconnect(port: Port) {}
    }

    class MessageSender(val webExtension: WebExtension, val session: GeckoSession?, val url: String)

    class Port(val name: String, val sender: MessageSender) {
        /** Was die App an die Erweiterung geschickt hat, in Reihenfolge. */
        val gesendet = mutableListOf<JSONObject>()
        var offen = true
            private set
        private var delegate: PortDelegate? = null

        fun postMessage(message: JSONObject) { if (offen) gesendet += message }
        fun setDelegate(delegate: PortDelegate?) { this.delegate = delegate }
        fun getDelegate(): PortDelegate? = delegate
        fun disconnect() { offen = false }
    }

    /** Die Delegates einer Sitzung, je Erweiterung und Kanal. */
    class SessionController {
        private val delegates = HashMap<Pair<String, String>, MessageDelegate?>()

        fun setMessageDelegate(extension: WebExtension, delegate: MessageDelegate?, nativeApp: String) {
            delegates[extension.id to nativeApp] = delegate
        }
        fun getMessageDelegate(extension: WebExtension, nativeApp: String): MessageDelegate? =
            delegates[extension.id to nativeApp]
    }
}
