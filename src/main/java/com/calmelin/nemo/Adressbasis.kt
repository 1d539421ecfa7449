package com.calmelin.nemo

import android.net.Uri
import java.util.Locale

/**
 * Adressbasis: Hilfen rund um Hosts:
 *
 *  >> von(host): die Basis-Domain eines Hosts (meist zwei Ebenen tief);
 *  >> passt(host, basis): liegt der Host auf oder unter dieser Basis?
 *
 * Eine kleine Annäherung statt der Public-Suffix-Liste: fehlt hier ein
 * Suffix, bleibt die Domain eine Ebene zu breit.
 */
object Adressbasis {

    /** Zweite Ebenen unter Länderkürzeln, die eine dritte Ebene zur Basis machen. */
    private val zweiteEbene = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    fun von(host: String?): String? {
        val h = host?.lowercase(Locale.ROOT) ?: return null
        if (h.isEmpty()) return null
        val ohne = if (h.startsWith("")) h.substring(4) else h
        if (istIPAdresse(ohne)) return ohne
        val teile = ohne.split(".")
        if (teile.size <= 2) return ohne
        val letzte = teile[teile.size - 1]
        val zweite = teile[teile.size - 2]
        val tiefe = if (letzte.length == 2 && zweiteEbene.contains(zweite)) 3 else 2
        return teile.takeLast(tiefe).joinToString(".")
    }

    /** Liegt host auf (oder unter) der Basis; evil-example.com passt
     *  nicht auf example.com. */
    fun passt(host: String?, basis: String): Boolean {
        val h = host?.lowercase(Locale.ROOT) ?: return false
        return h == basis || h.endsWith(".$basis")
    }

    fun istIPAdresse(h: String): Boolean {
        if (h.contains(":")) return true // IPv6
        val teile = h.split(".")
        if (teile.size != 4) return false
        return teile.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    /** Host aus einer (komplett geschriebenen) URL, oder null. */
    fun host(url: String?): String? =
        url?.let { Uri.parse(it).host }?.lowercase(Locale.ROOT)
}
