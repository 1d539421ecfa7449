/*
 * Turns the request hosts of a page into a SeitenBericht. Each host is matched against the host
 * tables by stripping labels from the left, so subdomains inherit their parent's entry. Tracker
 * names are collected only for hosts that Werbeblocker.enthaelt accepts; personalisation entries
 * are collected for every matching host. Feed detection depends only on the page's own host and
 * uses suffix matching on label boundaries.
 */
package com.calmelin.nemo

/**
 * Übersetzt, wer auf einer Seite wirksam wird: aus den Hosts der
 * Anfragen einer Seite werden Anbieternamen, Personalisierung und die
 * Frage, ob die Seite einen algorithmischen Feed zeigt.
 */
object Anbieter {

    /**
     * Maps a host to a display name. Lookup goes through finde, so a key also covers all its
     * subdomains, and several keys can share one name; bericht's sorted set then lists that name
     * once.
     */
    private val namen = mapOf(
        // Google / Alphabet
        "doubleclick.net" to "Google",
        "googlesyndication.com" to "Google",
        "googleadservices.com" to "Google",
        "googletagservices.com" to "Google",
        "googletagmanager.com" to "Google",
        "google-analytics.com" to "Google",
        "analytics.google.com" to "Google",
        "" to "Google",
        "admob.com" to "Google",
        "adservice.google.com" to "Google",
        "adservice.google.de" to "Google",
        "fundingchoicesmessages.google.com" to "Google",

        // Meta
        "facebook.net" to "Meta",
        "facebook.com" to "Meta",

        // Amazon
        "amazon-adsystem.com" to "Amazon",
        "assoc-amazon.com" to "Amazon",

        // Microsoft / Xandr / LinkedIn
        "" to "Microsoft",
        "clarity.ms" to "Microsoft",
        "bingads.microsoft.com" to "Microsoft",
        "" to "Microsoft (Xandr)",
        "" to "",
        "analytics.twitter.com" to "",
        "analytics.tiktok.com" to "",
        "" to "LinkedIn",
        "snap.licdn.com" to "LinkedIn",
        "ct.pinterest.com" to "Pinterest",
        "tr.snapchat.com" to "Snapchat",

        // Ad-Tech
        "criteo.com" to "Criteo",
        "criteo.net" to "Criteo",
        "taboola.com" to "Taboola",
        "taboolasyndication.com" to "Taboola",
        "outbrain.com" to "Outbrain",
        "outbrainstatic.com" to "Outbrain",
        "hotjar.com" to "Hotjar",
        "hotjar.io" to "Hotjar",
        "scorecardresearch.com" to "Comscore",
        "ioam.de" to "INFOnline",
        "iocnt.net" to "INFOnline",
        "chartbeat.com" to "Chartbeat",
        "chartbeat.net" to "Chartbeat",

        // DACH
        "yieldlove.com" to "Yieldlove",
        "stroeer.com" to "Ströer",
        "adalliance.io" to "Ad Alliance",

        // Weitere
        "pubmatic.com" to "PubMatic",
        "rubiconproject.com" to "Magnite",
        "teads.tv" to "Teads",
        "quantserve.com" to "Quantcast",
        "demdex.net" to "Adobe",
        "" to "Adobe",
        "adobedtm.com" to "Adobe",
        "onesignal.com" to "OneSignal",
        "mixpanel.com" to "Mixpanel",
        "amplitude.com" to "Amplitude",
        "newrelic.com" to "New Relic",
        "nr-data.net" to "New Relic",
        "sentry.io" to "Sentry",
    )

    /**
     * Anbieter von Empfehlungen, Personalisierung und Experimenten:
     * Host zu (Sparte, Anbieter).
     */
    private val personalisierung = mapOf(
        "taboola.com" to ("algo.empfehlungen" to "Taboola"),
        "taboolasyndication.com" to ("algo.empfehlungen" to "Taboola"),
        "outbrain.com" to ("algo.empfehlungen" to "Outbrain"),
        "outbrainstatic.com" to ("algo.empfehlungen" to "Outbrain"),
        "plista.com" to ("algo.empfehlungen" to "plista"),
        "zemanta.com" to ("algo.empfehlungen" to "Zemanta"),
        "revcontent.com" to ("algo.empfehlungen" to "Revcontent"),
        "" to ("algo.empfehlungen" to "MGID"),
        "recombee.com" to ("algo.empfehlungen" to "Recombee"),
        "strossle.com" to ("algo.empfehlungen" to "Strossle"),
        "dynamicyield.com" to ("algo.personal" to ""),
        "" to ("algo.personal" to "Adobe Target"),
        "optimizely.com" to ("algo.abtest" to "Optimizely"),
        "abtasty.com" to ("algo.abtest" to "AB Tasty"),
        "kameleoon.eu" to ("algo.abtest" to "Kameleoon"),
        "kameleoon.com" to ("algo.abtest" to "Kameleoon"),
        "visualwebsiteoptimizer.com" to ("algo.abtest" to ""),
        "convertexperiments.com" to ("algo.abtest" to "Convert"),
    )

    /**
     * Seiten mit algorithmisch sortiertem Feed.
     */
    private val feeds = listOf(
        "youtube.com", "tiktok.com", "facebook.com", "instagram.com",
        "", "twitter.com", "threads.net", "linkedin.com",
        "pinterest.com", "reddit.com", "snapchat.com",
    )

    /** Exakt, sonst nach rechts kürzen: aus "x.youtube.com" wird
     *  "youtube.com". Ebene für Ebene, damit ein unbekanntes Kind
     *  seinen bekannten Stamm nicht verdeckt. */
    private fun <T> finde(host: String, tabelle: Map<String, T>): T? {
        // Host "a.ads.example.com" tries "a.ads.example.com", "ads.example.com", "example.com" and
        // "com", stopping at the first key found. The lookup is case-insensitive only because the
        // keys are lowercase.
        var d = host.lowercase()
        while (d.length > 0) {
            tabelle[d]?.let { return it }
            val punkt = d.indexOf('.')
            // After the last label there is no dot left, so the search ends without a match.
            if (punkt < 0) return null
            d = d.substring(punkt + 1)
        }
        // Reached only when d becomes empty, for example with a trailing dot as in "example.com.".
        return null
    }

    fun istFeed(host: String?): Boolean {
        val d = host?.lowercase() ?: return false
        // Requiring a leading dot for suffix matches means "shop.example.com" matches
        // "example.com", but "badexample.com" does not.
        return feeds.any { f -> d == f || d.endsWith(".$f") }
    }

    /**
     * Bericht einer Seite: sortierte Trackernamen, Personalisierung je
     * Anbieter und ob die Seite einen algorithmischen Feed zeigt.
     */
    fun bericht(hosts: List<String>, seitenHost: String?): SeitenBericht {
        val bericht = SeitenBericht()
        val tracker = sortedSetOf<String>()
        val pers = sortedMapOf<String, Pair<String, String>>()

        // Hosts are not deduplicated beforehand; the set and the map below absorb repeats.
        for (rh in hosts) {
            // Keyed by provider name, so several hosts of one provider produce a single entry, and
            // a later host overwrites an earlier one. The sorted map orders the result by provider
            // name.
            finde(rh, personalisierung)?.let { pers[it.second] = it }
            if (Werbeblocker.enthaelt(rh)) {
                // Hosts with no entry in namen fall back to their estimated base domain, so
                // unknown trackers still appear, but only under their domain.
                tracker.add(finde(rh, namen) ?: basis(rh))
            }
        }

        bericht.tracker = tracker.toList()
        bericht.personalisierung = pers.values.toList()
        bericht.algorithmischerFeed = istFeed(seitenHost)
        return bericht
    }

    /**
     * A rough base-domain guess: if the second-to-last label has at most three characters, three
     * labels are kept. "cdn.shop.co.uk" gives "shop.co.uk", and "a.tracker.com" gives
     * "tracker.com" because "tracker" is longer than three. The result is always lowercase.
     */
    private fun basis(host: String): String {
        val teile = host.lowercase().split(".")
        if (teile.size <= 2) return host.lowercase()
        return teile.takeLast(if (teile.size >= 3 && teile[teile.size - 2].length <= 3) 3 else 2)
            .joinToString(".")
    }
}
