package com.calmelin.nemo

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SeitenBericht · Abbild einer geprüften Seite.
 */
class SeitenBericht {
    var istShop = false
    var abo = false
    var impressum: String? = null
    var datenschutz: String? = null
    var personalisierung: List<Pair<String, String>> = emptyList()
    /** Anbieter, die mitschneiden. */
    var tracker: List<String> = emptyList()
    var haekchen = 0
    var countdown = false
    var knappheit = false
    /** Zahlungsmittel der Seite. */
    var zahlungen: List<String> = emptyList()
    /** Produktpreis in Zahlschreibweise, wo die Seite einen Preis nennt. */
    var preis: Double? = null
    /** Währung des Preises, in Großbuchstaben. */
    var waehrung = ""
    /** Produkt oder Leistung zum Preis, sofern die Seite dies verrät. */
    var produkt = ""
    /** Datum aus der Seite; leer, wo keins gültig gelesen wurde. */
    var datum: Date? = null
    /** Ob die Seite einen Feed nach Algorithmus zeigt. */
    var algorithmischerFeed = false

    /**
     * Each trick counts at most once. For example, haekchen = 3 with countdown set gives 2.
     */
    val trickAnzahl: Int
        get() = (if (haekchen > 0) 1 else 0) + (if (countdown) 1 else 0) + (if (knappheit) 1 else 0) + (if (abo) 1 else 0)

    companion object {
        /**
         * Lesung des bei einem Anbieter genannten Datums in einer der
         * ISO-Bauarten, zuletzt über die ersten zehn Zeichen.
         *
         * Jedes Datum, das nach Morgen liegt oder vor dem Jahr 1995, verwirft
         * sie als fehlend.
         */
        fun leseDatum(text: String): Date? {
            // Order matters. parse reads from the start and ignores trailing text, so "yyyy-MM-dd"
            // would accept a full timestamp and drop its time if it came first.
            val muster = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
            )
            var wert: Date? = null
            for (form in muster) {
                wert = try {
                    // Locale.ROOT keeps parsing independent of the device language. Non-lenient
                    // parsing rejects values such as month 13. Patterns without an offset are read
                    // in the device time zone.
                    SimpleDateFormat(form, Locale.ROOT).apply { isLenient = false }.parse(text)
                } catch (e: Exception) {
                    null
                }
                if (wert != null) break
            }
            // This last pass keeps the default lenient mode, so a day or month out of range rolls
            // over instead of failing.
            if (wert == null && text.length >= 10) {
                wert = try {
                    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(text.take(10))
                } catch (e: Exception) {
                    null
                }
            }
            val jetzt = System.currentTimeMillis()
            // 1.1.1995
            val fruehester = 788_918_400_000L
            // morgen als Grenze
            val spaetester = jetzt + 86_400_000L
            // Both bounds are exclusive. 86_400_000 ms is one day, so the limit is 24 hours from
            // now rather than the end of tomorrow.
            return if (wert == null || wert.time >= spaetester || wert.time <= fruehester) null else wert
        }

        fun aus(d: JSONObject): SeitenBericht {
            val arr = d.optJSONArray("hosts")
            val hosts = if (arr != null) List(arr.length()) { i -> arr.getString(i) } else emptyList()
            // Der Bericht entsteht aus den geladenen Hosts und dem Host der Seite.
            val seite = d.optString("seite")
            // Anbieter.bericht creates the object. The fields set below overwrite whatever it put
            // there.
            val bericht = Anbieter.bericht(hosts, Adressbasis.host(seite))
            // org.json's optString returns "null" for a JSON null, so that text is treated like a
            // missing value.
            bericht.impressum = d.optString("impressum").let { if (it.isNotEmpty() && it != "null") it else null }
            bericht.datenschutz = d.optString("datenschutz").let { if (it.isNotEmpty() && it != "null") it else null }
            bericht.haekchen = d.optInt("haekchen")
            bericht.countdown = d.optBoolean("countdown")
            bericht.knappheit = d.optBoolean("knappheit")
            bericht.abo = d.optBoolean("abo")
            bericht.istShop = d.optBoolean("shop")
            val za = d.optJSONArray("zahlungen")
            bericht.zahlungen = if (za != null) List(za.length()) { i -> za.getString(i) } else emptyList()
            // Only a positive number counts as a price. Zero, negative, missing or NaN leaves
            // preis null and waehrung and produkt empty.
            val preis = d.optDouble("preis", 0.0)
            if (!preis.isNaN() && preis > 0.0) {
                bericht.preis = preis
                bericht.waehrung = d.optString("waehrung").trim().uppercase()
                bericht.produkt = d.optString("produkt").trim()
            }
            bericht.datum = d.optString("datum").takeIf { it.isNotEmpty() }?.let { leseDatum(it) }
            return bericht
        }
    }
}
