package com.calmelin.nemo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * Legt die Datenbank mit den Tabellen für Verlauf und Lesezeichen an.
 */
private class Helfer(c: Context) : SQLiteOpenHelper(c, "nemo.db", null, 1) {
    override fun onCreate(d: SQLiteDatabase) {
        d.execSQL("CREATE TABLE verlauf (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "adresse TEXT NOT NULL, " +
                "titel TEXT NOT NULL, " +
                "zeit INTEGER NOT NULL)")
        // This index serves the queries that order by zeit.
        d.execSQL("CREATE INDEX verlauf_zeit ON verlauf(zeit)")
        d.execSQL("CREATE TABLE lesezeichen (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "adresse TEXT NOT NULL, " +
                "titel TEXT NOT NULL, " +
                "position INTEGER NOT NULL)")
    }

    override fun onUpgrade(d: SQLiteDatabase, alt: Int, neu: Int) {
        // Es gibt nur Version 1; nichts umzustellen.
    }
}

object Datenbank {

    private lateinit var db: SQLiteDatabase

    fun start(context: Context) {
        // The application context keeps no Activity alive. Every other call needs start first, or
        // db is uninitialized.
        db = Helfer(context.applicationContext).writableDatabase
    }

    /**
     * Merkt eine aufgerufene Seite, aber nur für http- und https-Adressen.
     *
     * Ist der jüngste Eintrag dieselbe Adresse, wird nur dessen Zeit (und ein
     * nicht leerer Titel) aufgefrischt, statt eine neue Zeile anzulegen.
     */
    fun merke(adresse: String?, titel: String?) {
        if (adresse == null) return
        // The scheme is lowercased so that "HTTPS" also matches. A URI without a scheme yields
        // null and is dropped.
        val schema = Uri.parse(adresse).scheme?.lowercase()
        if (schema != "http" && schema != "https") return
        val name = (titel ?: "").trim()
        val jetzt = System.currentTimeMillis()

        // Only the newest row by zeit is compared, and the address must match exactly. An earlier
        // visit to the same page still gets a new row.
        db.rawQuery("SELECT id, adresse FROM verlauf ORDER BY zeit DESC LIMIT 1", null).use { letzter ->
            if (letzter.moveToFirst() && letzter.getString(1) == adresse) {
                val werte = ContentValues().apply {
                    put("zeit", jetzt)
                    // A blank title never overwrites a stored one.
                    if (name.isNotEmpty()) put("titel", name)
                }
                db.update("verlauf", werte, "id = ?", arrayOf(letzter.getLong(0).toString()))
                return
            }
        }
        db.insert("verlauf", null, ContentValues().apply {
            put("adresse", adresse)
            put("titel", name)
            put("zeit", jetzt)
        })
    }

    /**
     * Ob zu genau dieser Adresse ein Lesezeichen liegt.
     */
    fun istLesezeichen(adresse: String?): Boolean {
        if (adresse == null) return false
        return db.rawQuery("SELECT 1 FROM lesezeichen WHERE adresse = ? LIMIT 1",
            arrayOf(adresse)
        ).use { it.moveToFirst() }
    }

    /**
     * Setzt das Lesezeichen zur Adresse oder nimmt es weg.
     *
     * Ein neues Lesezeichen kommt ans Ende der Liste; ohne Titel gilt der Host
     * oder die Adresse selbst als Name.
     */
    fun umschalten(adresse: String, titel: String) {
        if (istLesezeichen(adresse)) {
            // This deletes every row with this address, not just one.
            db.delete("lesezeichen", "adresse = ?", arrayOf(adresse))
        } else {
            val name = titel.trim().ifEmpty { Uri.parse(adresse).host ?: adresse }
            // MAX over an empty table is NULL, so the first bookmark gets position 1. Later ones
            // get the highest position plus 1.
            val hinten = db.rawQuery("SELECT COALESCE(MAX(position), 0) + 1 FROM lesezeichen",
                null).use { it.moveToFirst(); it.getLong(0) }
            db.insert("lesezeichen", null, ContentValues().apply {
                put("adresse", adresse)
                put("titel", name)
                put("position", hinten)
            })
        }
        lesezeichenGeaendert()
    }

    /**
     * Ändert Name und Adresse eines Lesezeichens.
     *
     * Ein leerer Name wird wie beim Anlegen durch den Host oder die Adresse ersetzt.
     */
    fun aendere(id: Long, titel: String, adresse: String) {
        val name = titel.trim().ifEmpty { Uri.parse(adresse).host ?: adresse }
        db.update("lesezeichen",
            ContentValues().apply { put("titel", name); put("adresse", adresse) },
            "id = ?", arrayOf(id.toString()))
        lesezeichenGeaendert()
    }

    /**
     * Zieht ein Lesezeichen um eine Stelle nach oben (-1) oder unten (+1).
     *
     * Geschrieben wird die ganze Folge neu, mit lückenlosen Positionen ab 0.
     */
    fun verschiebe(id: Long, richtung: Int) {
        val alle = lesezeichen().toMutableList()
        val wo = alle.indexOfFirst { it.id == id }
        val ziel = wo + richtung
        // An unknown id gives wo = -1. A move past either end is ignored without writing anything.
        if (wo < 0 || ziel < 0 || ziel >= alle.size) return
        // Removing first, then inserting at ziel, moves one step: [A, B, C] with B and +1 gives
        // [A, C] and then [A, C, B].
        alle.add(ziel, alle.removeAt(wo))
        // Renumbering is all or nothing. If an update throws, setTransactionSuccessful is skipped
        // and endTransaction rolls every position back.
        db.beginTransaction()
        try {
            alle.forEachIndexed { nummer, eintrag ->
                db.update("lesezeichen", ContentValues().apply { put("position", nummer.toLong()) },
                    "id = ?", arrayOf(eintrag.id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        lesezeichenGeaendert()
    }

    fun loescheLesezeichen(id: Long) {
        db.delete("lesezeichen", "id = ?", arrayOf(id.toString()))
        lesezeichenGeaendert()
    }

    fun loescheLesezeichenAlle() {
        db.delete("lesezeichen", null, null)
        lesezeichenGeaendert()
    }

    /**
     * Wird nach jeder Änderung an den Lesezeichen aufgerufen.
     */
    val beiLesezeichen: MutableList<() -> Unit> = mutableListOf()

    private fun lesezeichenGeaendert() {
        // Listeners run over a copy, so a callback may add or remove listeners without breaking
        // the iteration.
        beiLesezeichen.toList().forEach { it() }
    }

    /**
     * Alle Lesezeichen, sortiert nach Position.
     */
    fun lesezeichen(): List<LesezeichenEintrag> {
        val liste = mutableListOf<LesezeichenEintrag>()
        // Entries with equal positions are ordered by id.
        db.query("lesezeichen", arrayOf("id", "adresse", "titel", "position"),
            null, null, null, null, "position ASC, id ASC"
        ).use { c ->
            while (c.moveToNext()) {
                liste.add(LesezeichenEintrag(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)))
            }
        }
        return liste
    }

    /**
     * Wie viele Einträge der Verlauf umfasst.
     */
    fun verlaufAnzahl(): Int = db.rawQuery("SELECT COUNT(*) FROM verlauf", null).use { c ->
        c.moveToFirst(); c.getInt(0)
    }

    /**
     * Entfernt alle Verlaufseinträge, deren Host zur angegebenen Adressbasis passt.
     */
    fun loescheVerlauf(basis: String) {
        // Only the 100000 newest entries are checked. Matches are deleted one row at a time.
        for (eintrag in verlauf(anzahl = 100000)) {
            if (Adressbasis.passt(Adressbasis.host(eintrag.adresse), basis)) {
                loescheVerlauf(eintrag.id)
            }
        }
    }

    fun verlauf(suchtext: String = "", anzahl: Int = 2000): List<VerlaufEintrag> {
        val liste = mutableListOf<VerlaufEintrag>()
        // Characters % and _ in suchtext act as LIKE wildcards. SQLite LIKE ignores ASCII case.
        val (where, args) = if (suchtext.isEmpty()) null to null
            else "titel LIKE ? OR adresse LIKE ?" to arrayOf("%$suchtext%", "%$suchtext%")

        db.query("verlauf", arrayOf("id", "adresse", "titel", "zeit"),
            where, args, null, null, "zeit DESC", anzahl.toString()
        ).use { c ->
            while (c.moveToNext()) {
                liste.add(VerlaufEintrag(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)))
            }
        }
        return liste
    }

    fun loescheVerlauf(id: Long) {
        db.delete("verlauf", "id = ?", arrayOf(id.toString()))
    }

    /** Löscht den gesamten Verlauf. */
    fun loescheVerlaufAlles() {
        db.delete("verlauf", null, null)
    }
}
