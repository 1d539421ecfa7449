// Ersatz für GeckoView (org.mozilla.geckoview): GeckoRuntime, seine Einstellungen, die Sitzungs-
// einstellungen, der WebExtensionController und der StorageController, nur was Nemo aufruft. Die Einstellungen werden
// gehalten, aber nichts wertet sie aus; ensureBuiltIn liest das manifest.json der Erweiterung aus
// den Assets der App und liefert die Erweiterung, sonst einen Fehler. Eine Engine gibt es nicht.
package org.mozilla.geckoview

import android.content.Context
import org.json.JSONObject

class GeckoRuntime private constructor(internal val context: Context, val settings: GeckoRuntimeSettings) {
    val webExtensionController = WebExtensionController(this)
    val storageController = StorageController()

    companion object {
        @JvmStatic fun create(context: Context, settings: GeckoRuntimeSettings) =
            GeckoRuntime(context.applicationContext ?: context, settings)
    }
}

class WebExtensionController internal constructor(private val runtime: GeckoRuntime) {
    private val eingebaut = HashMap<String, WebExtension>()

    /** Eine schon eingebaute Erweiterung derselben id kommt wieder, wie bei Gecko. */
    fun ensureBuiltIn(uri: String, id: String): GeckoResult<WebExtension> {
        eingebaut[id]?.let { return GeckoResult.fromValue(it) }
        return try {
            val ordner = uri.removePrefix("resource://android/assets/")
            require(ordner != uri) { "Nur resource://android/assets/ wird unterstützt: $uri" }
            runtime.context.assets.open(ordner.trimEnd('/') + "/manifest.json").bufferedReader()
                .use { JSONObject(it.readText()) }
            GeckoResult.fromValue(WebExtension(uri, id).also { eingebaut[id] = it })
        } catch (e: Exception) {
            GeckoResult.fromException(e)
        }
    }
}

/** Der Ersatz hält keine Websitedaten; er merkt sich nur, was gelöscht werden sollte (null = alles). */
class StorageController {
    val geloescht = mutableListOf<Pair<String?, Long>>()

    fun clearData(flags: Long): GeckoResult<Void> = GeckoResult.fromValue<Void>(null).also { geloescht += null to flags }
    fun clearDataFromBaseDomain(baseDomain: String, flags: Long): GeckoResult<Void> =
        GeckoResult.fromValue<Void>(null).also { geloescht += baseDomain to flags }
}

class GeckoRuntimeSettings(
    val contentBlocking: ContentBlocking.Settings?, val remoteDebuggingEnabled: Boolean,
    val consoleOutput: Boolean, val forceUserScalableEnabled: Boolean,
) {
    class Builder {
        private var blocker: ContentBlocking.Settings? = null
        private var fern = false
        private var konsole = false
        private var zoom = false
        fun contentBlocking(settings: ContentBlocking.Settings) = apply { blocker = settings }
        fun remoteDebuggingEnabled(enabled: Boolean) = apply { fern = enabled }
        fun consoleOutput(enabled: Boolean) = apply { konsole = enabled }
        fun forceUserScalableEnabled(enabled: Boolean) = apply { zoom = enabled }
        fun build() = GeckoRuntimeSettings(blocker, fern, konsole, zoom)
    }
}

class ContentBlocking {
    class SafeBrowsingProvider(val name: String)

    class Settings(val safeBrowsing: Int, val safeBrowsingProviders: List<SafeBrowsingProvider>) {
        class Builder {
            private var kategorien = 0
            private var anbieter = listOf<SafeBrowsingProvider>()
            fun safeBrowsing(categories: Int) = apply { kategorien = categories }
            fun safeBrowsingProviders(vararg providers: SafeBrowsingProvider) = apply { anbieter = providers.toList() }
            fun build() = Settings(kategorien, anbieter)
        }
    }
}

class GeckoSessionSettings(val usePrivateMode: Boolean) {
    class Builder {
        private var privat = false
        fun usePrivateMode(flag: Boolean) = apply { privat = flag }
        fun build() = GeckoSessionSettings(privat)
    }
}
