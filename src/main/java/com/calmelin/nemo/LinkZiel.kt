package com.calmelin.nemo

import android.net.Uri
import java.util.Locale

/**
 * Links without a known redirect pattern are returned unchanged.
 */
object LinkZiel {

    /**
     * Nennt das eigentliche Ziel hinter einem Weiterleitungslink bekannter Dienste;
     * alles andere bleibt, wie es ist.
     */
    fun von(url: String): String {
        val link = Uri.parse(url)
        // A URL without a host cannot be a redirect, so it is returned unchanged.
        val host = link.host?.lowercase(Locale.ROOT) ?: return url
        // google.com/url?q=ZIEL
        if ((host.endsWith("google.com") || host.endsWith("google.de")) && link.path == "/url") {
            // `q` is preferred; `url` is tried next. If neither holds an address with a host, the
            // original URL stays.
            return wert(link, "q") ?: wert(link, "url") ?: url
        }
        when (host) {
            // l.facebook.com/l.php?u=ZIEL und Verwandte
            "lm.facebook.com", "l.facebook.com", "l.instagram.com" ->
                return wert(link, "u") ?: url
            "out.reddit.com" ->
                return wert(link, "url") ?: url
        }
        // *.safelinks.protection.outlook.com
        return if (host.endsWith("safelinks.protection.outlook.com"))
            wert(link, "url") ?: url else url
    }

    /** Der Parameter zählt nur, wenn er selbst eine Adresse mit Host ist. */
    private fun wert(link: Uri, parameter: String): String? =
        link.getQueryParameter(parameter)?.takeIf { Uri.parse(it).host != null }
}
