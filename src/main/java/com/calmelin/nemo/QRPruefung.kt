/*
 * Judges a link found in a QR code offline, purely by pattern, and returns a list of localized
 * warnings from Texte, empty when nothing stands out. The link is parsed once, and its lowercased
 * host and base address feed every check in turn. The checks cover the scheme, an IP address as
 * host, known URL shorteners, punycode labels, brand names on foreign hosts, and installable file
 * types in the path. Warnings appear in the order of these checks.
 */
package com.calmelin.nemo

import android.net.Uri
import java.util.Locale

/**
 * QRPruefung · QR-Warner
 *
 * Beurteilt den in einem QR-Code gefundenen Link per Mustererkennung,
 * ohne Netzzugriff.
 */
object QRPruefung {

    /**
     * wort is the lowercase token searched for in the host, name is shown in the warning, and the
     * first entry of adressen is the genuine address the warning suggests.
     */
    private class Marke(val wort: String, val name: String, val adressen: List<String>)

    /** Bekannte Kurzlink-Dienste. */
    private val kurzlinks = setOf(
        "bit.ly", "tinyurl.com", "t.co", "goo.gl", "is.gd", "ow.ly",
        "buff.ly", "rebrand.ly", "cutt.ly", "s.id", "t.ly", "shorturl.at",
        "rb.gy", "tiny.cc", "qrco.de", "bl.ink", "short.io", "lnkd.in",
        "v.gd", "clck.ru", "u.to", "qrs.ly", "scan.page", "shorturl.gg",
        "urlz.fr", "2u.pm", "tny.sh"
    )

    /** Marken mit ihren echten Adressen. */
    private val marken = listOf(
        Marke("paypal", "PayPal", listOf("paypal.com", "paypal.de", "paypal.me")),
        Marke("amazon", "Amazon", listOf("amazon.de", "amazon.com", "amazon.at", "amazon.co.uk", "amazon.fr", "amazon.it", "amazon.es", "amazon.nl", "amazon.pl", "amazon.se")),
        Marke("sparkasse", "Sparkasse", listOf("sparkasse.de", "sparkasse.at")),
        Marke("volksbank", "Volksbank", listOf("volksbank.de", "vr.de", "volksbank.at", "volksbank.it")),
        Marke("raiffeisen", "Raiffeisen", listOf("raiffeisen.at", "raiffeisen.ch", "raiffeisen.de")),
        Marke("commerzbank", "Commerzbank", listOf("commerzbank.de")),
        Marke("postbank", "Postbank", listOf("postbank.de")),
        Marke("comdirect", "comdirect", listOf("comdirect.de")),
        Marke("deutschebank", "Deutsche Bank", listOf("deutsche-bank.de", "db.com")),
        Marke("dhl", "DHL", listOf("dhl.de", "dhl.com")),
        Marke("deutschepost", "Deutsche Post", listOf("deutschepost.de")),
        Marke("hermes", "Hermes", listOf("myhermes.de", "hermesworld.com")),
        Marke("dpd", "DPD", listOf("dpd.de", "dpd.com", "dpd.at")),
        Marke("ebay", "eBay", listOf("ebay.de", "ebay.com", "ebay.at", "ebay.co.uk", "ebay.fr", "ebay.it")),
        Marke("apple", "Apple", listOf("apple.com", "icloud.com")),
        Marke("microsoft", "Microsoft", listOf("microsoft.com", "live.com", "office.com")),
        Marke("netflix", "Netflix", listOf("netflix.com")),
        Marke("telekom", "Telekom", listOf("telekom.de", "t-online.de")),
        Marke("vodafone", "Vodafone", listOf("vodafone.de", "vodafone.com")),
        Marke("easypark", "EasyPark", listOf("easypark.de", "easypark.net", "easypark.at", "easypark.fr", "easyparkgroup.com")),
        Marke("parkster", "Parkster", listOf("parkster.com", "parkster.se")),
        Marke("paybyphone", "PayByPhone", listOf("paybyphone.com", "paybyphone.de", "paybyphone.fr")),
        Marke("klarna", "Klarna", listOf("klarna.com", "klarna.de"))
    )

    /** Verdächtige Befunde zu einem Link. */
    fun hinweise(url: String): List<String> {
        val uri = Uri.parse(url)
        val out = mutableListOf<String>()
        // Lowercasing makes every later host comparison case-insensitive, and a link without host
        // yields an empty string instead of null.
        val host = (uri.host ?: "").lowercase()
        // If Adressbasis.von gives null, the full host serves as base, so the shortener check
        // still has something to compare.
        val basis = Adressbasis.von(host) ?: host

        // Any scheme other than https warns, including http and a missing scheme.
        if (uri.scheme?.lowercase() != "https") out.add(Texte.get("qr.unsicher"))
        if (Adressbasis.istIPAdresse(host)) out.add(Texte.get("qr.ip"))
        if (basis in kurzlinks || host in kurzlinks) out.add(Texte.get("qr.kurzlink"))
        // Labels starting with "xn--" are punycode-encoded internationalized names.
        if (host.contains("xn--")) out.add(Texte.get("qr.zeichen"))

        // Auf Markennamen in Bestandteilen der Adresse prüfen – gleichgültig wo sie stehen.
        val teile = host.split('.', '-')
        // Removing hyphens catches a brand split by them, e.g. "pay-pal.example" becomes
        // "paypal.example", which contains "paypal.".
        val ohneTrennstriche = host.replace("-", "")
        for (m in marken) {
            // Any label that equals or merely begins with the brand word counts, e.g.
            // "paypalsecure".
            val imAdressfeld = teile.any { it == m.wort || it.startsWith(m.wort) }
            val ohneStricheVorPunkt = ohneTrennstriche.contains(m.wort + ".")
            if (imAdressfeld || ohneStricheVorPunkt) {
                // A brand mention only warns when the host fits none of that brand's genuine
                // addresses.
                if (m.adressen.none { Adressbasis.passt(host, it) }) {
                    out.add(
                        Texte.get("qr.marke").replace("{marke}", m.name).replace("{adresse}", m.adressen[0])
                    )
                    // At most one brand warning is given per link, for the first matching brand in
                    // list order.
                    break
                }
            }
        }

        // Ausführbare Dateien und Installationsprofile im Pfad.
        val pfad = (uri.path ?: "").lowercase()
        val dateiendungen = listOf(".apk", ".exe", ".ipa", ".mobileconfig", ".dmg", ".msi", ".pkg")
        // Only the path is tested, so a query after the file name does not hide it: "/app.apk?x=1"
        // has path "/app.apk".
        if (dateiendungen.any { pfad.endsWith(it) }) out.add(Texte.get("qr.datei"))

        return out
    }
}
