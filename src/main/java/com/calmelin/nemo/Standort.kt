package com.calmelin.nemo

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

/**
 * Ordnet einen Host über eine mitgelieferte IPv4-Ländertabelle einem Land zu.
 * „ZZ“ steht in der Tabelle für „kein Land zuordenbar“ und zählt nie als EU –
 * eine Lücke in der Tabelle ergibt daher „Standort unbekannt“.
 */
object Standort {

    sealed class Ergebnis {
        data class Eu(val land: String) : Ergebnis()
        data class NichtEu(val land: String) : Ergebnis()
        object Unbekannt : Ergebnis()
    }

    /**
     * Each entry is a 4-byte big-endian range start followed by two ASCII letters. Entries must be
     * sorted by start for the binary search.
     */
    private const val EINTRAG = 6
    private val eu = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
        "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
        "RO", "SK", "SI", "ES", "SE"
    )
    /**
     * Stays empty until start(context) runs. Until then every host yields Unbekannt.
     */
    private var tabelle = ByteArray(0)

    fun start(context: Context) {
        tabelle = context.assets.open("standort/ipv4-laender.bin").use { it.readBytes() }
    }

    fun ermittle(host: String): Ergebnis {
        val adresse = try {
            // Resolving the name can block on DNS. Only the first IPv4 address counts, so an
            // IPv6-only host or a failed lookup gives Unbekannt.
            InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.address
        } catch (e: Exception) {
            null
        } ?: return Ergebnis.Unbekannt

        val zahl = adresse.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
        val land = land(zahl) ?: return Ergebnis.Unbekannt
        return if (land in eu) Ergebnis.Eu(land) else Ergebnis.NichtEu(land)
    }

    private fun start(i: Int): Long {
        val p = i * EINTRAG
        return ((tabelle[p].toLong() and 0xFF) shl 24) or
               ((tabelle[p + 1].toLong() and 0xFF) shl 16) or
               ((tabelle[p + 2].toLong() and 0xFF) shl 8) or
               (tabelle[p + 3].toLong() and 0xFF)
    }

    private fun land(ip: Long): String? {
        val n = tabelle.size / EINTRAG
        // An address below the first range start has no entry.
        if (n == 0 || start(0) > ip) return null
        // Binärsuche: letzter Bereichsstart <= ip
        var lo = 0
        var hi = n - 1
        while (lo < hi) {
            // Rounding up makes sure lo always advances. With lo=3 and hi=4, mitte is 4, whereas
            // rounding down would loop forever.
            val mitte = (lo + hi + 1) / 2
            if (start(mitte) <= ip) lo = mitte else hi = mitte - 1
        }
        val p = lo * EINTRAG
        val land = String(byteArrayOf(tabelle[p + 4], tabelle[p + 5]), Charsets.US_ASCII)
        return if (land == "ZZ") null else land
    }

    /** Ländername in der eingestellten Sprache – der Code selbst, wenn keiner bekannt ist. */
    fun name(code: String): String {
        val namen = Locale("", code).getDisplayCountry(Formatiert.sprache)
        return namen.ifEmpty { code }
    }
}
