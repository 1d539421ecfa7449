// Ersatz für GeckoView (org.mozilla.geckoview): GeckoSession mit den Delegates, dem Finder und
// saveAsPdf, nur was Nemo aufruft. Eine offene Sitzung fragt bei loadUri onLoadRequest, meldet
// onPageStart, holt die Adresse selbst im Hintergrund (http, https, file, data), meldet dann
// onLocationChange, Fortschritt, den <title> und onPageStop; eine Antwort, die Gecko nicht selbst
// zeigt (kein HTML, Bild, Ton, Film oder PDF), geht an onExternalResponse, ein Fehlschlag nach
// onLocationChange an onLoadError. Alle Delegates laufen auf dem Hauptfaden.
// Sie führt eine Vor-/Zurück-Liste, behält den Text der Seite für Finder und PDF, zeichnet nichts
// und führt kein Seitenskript aus. Geckos übrige Ereignisse (Kontextmenü, Auswahl, neues Fenster,
// Absturz, Rechte) spielt ein Test, indem er die Delegates der Sitzung selbst aufruft.
package org.mozilla.geckoview

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Base64
import java.util.TreeMap

/**
 * Unlike GeckoView, where the page lives in the Gecko engine, this session keeps only the title
 * and plain text taken from the fetched HTML. Title changes, find and saveAsPdf all work from that
 * text rather than from a rendered document, and nothing a script would change ever appears.
 */
class GeckoSession @JvmOverloads constructor(val settings: GeckoSessionSettings? = null) {
    var navigationDelegate: NavigationDelegate? = null
    var progressDelegate: ProgressDelegate? = null
    var contentDelegate: ContentDelegate? = null
    var permissionDelegate: PermissionDelegate? = null
    var selectionActionDelegate: SelectionActionDelegate? = null
    val webExtensionController = WebExtension.SessionController()
    val finder = SessionFinder(this)
    var isOpen = false
        private set

    private val haupt = Handler(Looper.getMainLooper())
    private val verlauf = mutableListOf<String>()
    private var stelle = -1
    private var ladung = 0          // zählt die Ladevorgänge; eine überholte Antwort wird verworfen
    private var laedt = false
    private var wartend: String? = null
    internal var titel = ""
    internal var text = ""

    /**
     * The runtime argument is ignored; in GeckoView, open binds the session to that runtime's
     * engine, which this stub does not have.
     */
    fun open(runtime: GeckoRuntime) {
        check(!isOpen) { "Sitzung ist schon offen" }
        isOpen = true
        // Wie bei Gecko wartet ein Laden vor dem Öffnen, bis die Sitzung offen ist.
        wartend?.let { wartend = null; loadUri(it) }
    }

    fun close() { stop(); isOpen = false }

    /** Der Ersatz zeichnet nichts, darum ändert Aktivsein nichts. */
    fun setActive(active: Boolean) = Unit

    fun loadUri(uri: String) {
        if (!isOpen) { wartend = uri; return }
        haupt.post {
            val antwort = navigationDelegate?.onLoadRequest(this, NavigationDelegate.LoadRequest(uri))
            if (antwort == null) lade(uri, true)
            else antwort.accept({ if (it != AllowOrDeny.DENY) haupt.post { lade(uri, true) } }, null)
        }
    }

    fun reload() { verlauf.getOrNull(stelle)?.let { haupt.post { lade(it, false) } } }
    fun goBack() { if (stelle > 0) geheZu(stelle - 1) }
    fun goForward() { if (stelle < verlauf.size - 1) geheZu(stelle + 1) }

    fun stop() {
        ladung++
        if (laedt) { laedt = false; haupt.post { progressDelegate?.onPageStop(this, false) } }
    }

    /** Ein kleines PDF mit Titel und Text der zuletzt geholten Seite. */
    fun saveAsPdf(): GeckoResult<InputStream> = GeckoResult.fromValue(ByteArrayInputStream(pdf(titel, text)))

    private fun geheZu(i: Int) {
        stelle = i
        val uri = verlauf[i]
        haupt.post { knoepfe(); lade(uri, false) }
    }

    private fun knoepfe() {
        navigationDelegate?.onCanGoBack(this, stelle > 0)
        navigationDelegate?.onCanGoForward(this, stelle < verlauf.size - 1)
    }

    private class Seite(val uri: String, val html: String)

    private fun lade(uri: String, neu: Boolean) {
        val nr = ++ladung
        laedt = true
        progressDelegate?.onPageStart(this, uri)
        Thread {
            val ergebnis = try { hole(uri) } catch (e: Exception) { e }
            haupt.post { if (nr == ladung) fertig(uri, neu, ergebnis) }
        }.start()
    }

    private fun fertig(uri: String, neu: Boolean, ergebnis: Any) {
        laedt = false
        when (ergebnis) {
            is WebResponse -> {
                // Kein HTML: ein Download, die Seite bleibt, wie sie war.
                contentDelegate?.onExternalResponse(this, ergebnis)
                progressDelegate?.onPageStop(this, false)
            }
            else -> {
                // Wie bei Gecko kommt auch ein Fehlschlag in den Verlauf und meldet seine Adresse.
                val ziel = (ergebnis as? Seite)?.uri ?: uri
                if (neu) {
                    while (verlauf.size > stelle + 1) verlauf.removeAt(verlauf.size - 1)
                    verlauf += ziel
                    stelle = verlauf.size - 1
                } else verlauf[stelle] = ziel
                navigationDelegate?.onLocationChange(this, ziel, mutableListOf(), false)
                if (neu) knoepfe()
                if (ergebnis is Seite) {
                    progressDelegate?.onProgressChange(this, 100)
                    zeige(ergebnis)
                    progressDelegate?.onPageStop(this, true)
                } else {
                    // Eine gelieferte Fehlerseite (data:) wird gezeigt.
                    navigationDelegate?.onLoadError(this, uri, WebRequestError(ergebnis as Exception))
                        ?.accept({ seite -> if (seite != null && seite.startsWith("data:")) (runCatching { hole(seite) }.getOrNull() as? Seite)?.let { zeige(it) } }, null)
                    progressDelegate?.onPageStop(this, false)
                }
            }
        }
    }

    private fun zeige(seite: Seite) {
        val html = seite.html
        titel = Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1)
            ?.let { entitaeten(it).replace(Regex("\\s+"), " ").trim() }.orEmpty()
        text = entitaeten(
            html.replace(Regex("(?is)<(head|script|style)\\b[^>]*>.*?</\\1>"), " ")
                .replace(Regex("(?i)<(br|/p|/div|/h[1-6]|/li|/tr)\\b[^>]*>"), "\n")
                .replace(Regex("<[^>]*>"), " ")
        ).lines().map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        contentDelegate?.onTitleChange(this, titel)
    }

    /**
     * Only decimal numeric references and a few named entities are decoded, so a title holding,
     * say, &eacute; is reported raw here, whereas Gecko reports the fully decoded title.
     */
    private fun entitaeten(s: String) = s.replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

    /** Holt eine Adresse: eine HTML-Seite, eine WebResponse für alles andere, sonst eine Ausnahme. */
    private fun hole(uri: String): Any {
        if (uri.startsWith("data:")) {
            val komma = uri.indexOf(',')
            val kopf = uri.substring(5, komma)
            val roh = uri.substring(komma + 1)
            val daten = if (kopf.endsWith(";base64")) Base64.getDecoder().decode(roh) else Uri.decode(roh).toByteArray()
            val art = kopf.substringBefore(';').ifEmpty { "text/plain" }
            if (art.equals("text/html", true)) return Seite(uri, String(daten))
            return WebResponse(uri, 200, mapOf("Content-Type" to art), ByteArrayInputStream(daten))
        }
        val verbindung = URL(uri).openConnection()
        val http = verbindung as? HttpURLConnection
        val status = http?.responseCode ?: 200
        val strom = if (http != null && status >= 400) http.errorStream ?: ByteArrayInputStream(ByteArray(0))
        else verbindung.getInputStream()
        val art = verbindung.contentType.orEmpty()
        val ziel = if (http != null) verbindung.url.toString() else uri   // nach einer Umleitung die neue Adresse
        // Bilder, Ton, Film und PDF (mit pdf.js) zeigt Gecko selbst; ihr Titel ist der Dateiname.
        if (Regex("(?i)(image|audio|video)/.*|application/pdf.*").matches(art)) {
            strom.close()
            // Media and PDF answers keep only a title made from the last path segment, so find and
            // saveAsPdf see no content for them, unlike GeckoView, which renders them.
            return Seite(ziel, "<title>${Uri.parse(ziel).lastPathSegment.orEmpty()}</title>")
        }
        if (!art.startsWith("text/html", true)) {
            val koepfe = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            verbindung.headerFields.forEach { (k, v) -> if (k != null) koepfe[k] = v.joinToString(", ") }
            return WebResponse(ziel, status, koepfe, strom)
        }
        val zeichen = Regex("(?i)charset=\"?([^;\"]+)").find(art)?.groupValues?.get(1)?.trim() ?: "UTF-8"
        return Seite(ziel, strom.use { it.readBytes().toString(Charset.forName(zeichen)) })
    }

    class FinderResult(val found: Boolean, val searchString: String, val total: Int, val current: Int)

    /** Sucht im Text der Seite ohne Rücksicht auf Groß-/Kleinschreibung. */
    class SessionFinder internal constructor(private val sitzung: GeckoSession) {
        private var begriff: String? = null
        private var aktuell = 0

        /** Derselbe Text (oder null) geht zum nächsten oder vorigen Treffer, rundum. */
        fun find(searchString: String?, flags: Int): GeckoResult<FinderResult> {
            val wort = searchString ?: begriff ?: return GeckoResult.fromValue(FinderResult(false, "", 0, 0))
            val gesamt = if (wort.isEmpty()) 0 else Regex(Regex.escape(wort), RegexOption.IGNORE_CASE).findAll(sitzung.text).count()
            // Only the backwards bit of flags is read; GeckoView also honours match-case and
            // whole-word flags, which this stub ignores, so every search here is case-insensitive
            // and also matches inside words.
            val zurueck = flags and FINDER_FIND_BACKWARDS != 0
            val vorher = aktuell.coerceAtMost(gesamt)
            aktuell = when {
                gesamt == 0 -> 0
                wort != begriff || vorher == 0 -> if (zurueck) gesamt else 1
                zurueck -> if (vorher <= 1) gesamt else vorher - 1
                else -> if (vorher >= gesamt) 1 else vorher + 1
            }
            begriff = wort
            // The result is already complete when returned, whereas GeckoView completes it only
            // after Gecko has searched the page, so callers here never see it pending.
            return GeckoResult.fromValue(FinderResult(gesamt > 0, wort, gesamt, aktuell))
        }

        fun clear() { begriff = null; aktuell = 0 }
    }

    interface NavigationDelegate {
        fun onLocationChange(session: GeckoSession, url: String?, perms: MutableList<PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {}
        fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {}
        fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {}
        fun onLoadRequest(session: GeckoSession, request: LoadRequest): GeckoResult<AllowOrDeny>? = null
        fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession>? = null
        fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>? = null

        class LoadRequest(val uri: String)
    }

    interface ProgressDelegate {
        fun onPageStart(session: GeckoSession, url: String) {}
        fun onPageStop(session: GeckoSession, success: Boolean) {}
        fun onProgressChange(session: GeckoSession, progress: Int) {}
    }

    interface ContentDelegate {
        fun onTitleChange(session: GeckoSession, title: String?) {}
        fun onCloseRequest(session: GeckoSession) {}
        fun onContextMenu(session: GeckoSession, screenX: Int, screenY: Int, element: ContextElement) {}
        fun onExternalResponse(session: GeckoSession, response: WebResponse) {}
        fun onCrash(session: GeckoSession) {}
        fun onKill(session: GeckoSession) {}

        class ContextElement(val baseUri: String?, val linkUri: String?, val title: String? = null, val srcUri: String? = null)
    }

    interface PermissionDelegate {
        fun onAndroidPermissionsRequest(session: GeckoSession, permissions: Array<String>?, callback: Callback) { callback.reject() }
        fun onContentPermissionRequest(session: GeckoSession, perm: ContentPermission): GeckoResult<Int>? = null
        fun onMediaPermissionRequest(
            session: GeckoSession, uri: String, video: Array<out MediaSource>?, audio: Array<out MediaSource>?, callback: MediaCallback,
        ) { callback.reject() }

        interface Callback { fun grant(); fun reject() }
        interface MediaCallback { fun grant(video: MediaSource?, audio: MediaSource?); fun reject() }

        class MediaSource(val id: String, val type: Int) {
            companion object { const val TYPE_VIDEO = 0; const val TYPE_AUDIO = 1 }
        }

        class ContentPermission(val uri: String, val permission: Int) {
            companion object { const val VALUE_PROMPT = 0; const val VALUE_ALLOW = 1; const val VALUE_DENY = 2 }
        }

        companion object {
            const val PERMISSION_GEOLOCATION = 0
            const val PERMISSION_DESKTOP_NOTIFICATION = 1
            const val PERMISSION_PERSISTENT_STORAGE = 2
            const val PERMISSION_AUTOPLAY_INAUDIBLE = 3
            const val PERMISSION_AUTOPLAY_AUDIBLE = 4
        }
    }

    interface SelectionActionDelegate {
        fun onShowActionRequest(session: GeckoSession, selection: Selection) {}

        class Selection(val text: String)
    }

    companion object {
        const val FINDER_FIND_BACKWARDS = 1
    }
}

/** Ein PDF 1.4 von Hand: Helvetica, A4, 50 Zeilen je Seite, Zeichen außerhalb Latin-1 als '?'. */
internal fun pdf(titel: String, text: String): ByteArray {
    val zeilen = (listOf(titel, "") + text.lines()).flatMap { if (it.isEmpty()) listOf("") else it.chunked(90) }
    val objekte = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
    val seiten = zeilen.chunked(50).map { seite ->
        val inhalt = "BT /F1 11 Tf 14 TL 50 800 Td " +
            seite.joinToString(" ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '" } + " ET"
        objekte += "<< /Length ${inhalt.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$inhalt\nendstream"
        objekte += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objekte.size} 0 R >>"
        "${objekte.size} 0 R"
    }
    objekte[1] = "<< /Type /Pages /Kids [${seiten.joinToString(" ")}] /Count ${seiten.size} >>"
    val aus = ByteArrayOutputStream()
    fun schreibe(s: String) = aus.write(s.toByteArray(Charsets.ISO_8859_1))
    schreibe("%PDF-1.4\n")
    val lagen = objekte.mapIndexed { i, o -> aus.size().also { schreibe("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = aus.size()
    schreibe("xref\n0 ${objekte.size + 1}\n0000000000 65535 f \n" + lagen.joinToString("") { "%010d 00000 n \n".format(it) } +
        "trailer\n<< /Size ${objekte.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return aus.toByteArray()
}
