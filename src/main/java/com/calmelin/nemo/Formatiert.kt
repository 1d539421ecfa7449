package com.calmelin.nemo

import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * Zahlen, Beträge und Zeitpunkte in der gewählten Nemo-Sprache
 * formatieren, nicht nach der Systemregion.
 */
object Formatiert {

    /** Die gewählte Nemo-Sprache, als Gebietsschema. */
    val sprache: Locale
        get() = Locale.forLanguageTag(Sprachcodes.mitLand(Texte.kuerzel))

    /** Betrag in Marktwährung zur Schau: «4,99 €», «$4.99», Yen ohne Cent. */
    fun preis(wert: Double, waehrung: String): String {
        // Nur dreistellige Angaben als ISO-Währung versuchen; sonst oder
        // bei unbekanntem Code wird die Angabe an die Zahl angehängt
        if (waehrung.length == 3) {
            try {
                // An unknown three-letter code makes Currency.getInstance throw. The catch then
                // drops through to the plain number below.
                return NumberFormat.getCurrencyInstance(sprache).apply {
                    currency = Currency.getInstance(waehrung)
                }.format(wert)
            } catch (_: Exception) {}
        }
        // Fallback always shows two decimals, e.g. 4.5 with "EURO" gives "4,50 EURO" in German.
        val s = NumberFormat.getNumberInstance(sprache).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(wert)
        // An empty currency yields the bare number.
        return if (waehrung.isNotEmpty()) "$s $waehrung" else s
    }

    /** Datum nach Konvention des Gebietsschemas, mittlere oder lange Form. */
    fun datum(d: Date, lang: Boolean = false): String {
        val stil = if (lang) DateFormat.LONG else DateFormat.MEDIUM
        return DateFormat.getDateInstance(stil, sprache).format(d)
    }

    fun datumZeit(d: Date): String =
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT, sprache).format(d)

    /** «vor 3 Tagen», «3 days ago», «3日前» — bewegt sich mit der Sprache. */
    fun vorKurzem(d: Date): String {
        val fmt = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(sprache))
        // Whole seconds, truncated. A date in the future gives a negative value and so shows as
        // "now".
        val s = (System.currentTimeMillis() - d.time) / 1000L
        return when {
            s < 60 -> fmt.format(RelativeDateTimeFormatter.Direction.PLAIN,
                RelativeDateTimeFormatter.AbsoluteUnit.NOW)
            // Each unit is truncated: 3599 s gives 59 minutes, 7199 s gives 1 hour, 90000 s gives
            // 1 day.
            s < 3600 -> fmt.format((s / 60).toDouble(), RelativeDateTimeFormatter.Direction.LAST,
                RelativeDateTimeFormatter.RelativeUnit.MINUTES)
            s < 86400 -> fmt.format((s / 3600).toDouble(), RelativeDateTimeFormatter.Direction.LAST,
                RelativeDateTimeFormatter.RelativeUnit.HOURS)
            else -> fmt.format((s / 86400).toDouble(), RelativeDateTimeFormatter.Direction.LAST,
                RelativeDateTimeFormatter.RelativeUnit.DAYS)
        }
    }
}
