// Ersatz für GeckoView (org.mozilla.geckoview): WebResponse, die Antwort, die eine Sitzung an
// ContentDelegate.onExternalResponse gibt (Adresse, Status, Köpfe ohne Groß-/Kleinschreibung,
// offener Körper), und WebRequestError für onLoadError (trägt nur die Ursache).
package org.mozilla.geckoview

import java.io.InputStream

class WebResponse(val uri: String, val statusCode: Int, val headers: Map<String, String>, val body: InputStream?)

class WebRequestError(cause: Throwable) : Exception(cause)
