package com.calmelin.nemo

import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Gespeicherte Zitate mit Quelle.
object Zitate {
    // Ein gespeichertes Zitat plus Datum.
    class Zitat(val id: String, val text: String, val titel: String, val adresse: String, val datum: Date)

    private const val DATEI = "zitate.json"

    // Gespeicherte Zitate lesen.
    val liste: List<Zitat>
        get() {
            val roh = Ablage.lies(DATEI) ?: return emptyList()
            val arr = JSONArray(roh)
            return (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Zitat(
                    o.getString("id"), o.getString("text"), o.getString("titel"),
                    o.getString("adresse"), Date(o.getLong("datum"))
                )
            }
        }

    // Alle Zitate auf einmal schreiben.
    private fun speichere(l: List<Zitat>) {
        val arr = JSONArray(l.map {
            JSONObject().put("id", it.id).put("text", it.text).put("titel", it.titel)
                .put("adresse", it.adresse).put("datum", it.datum.time)
        })
        Ablage.schreibe(DATEI, arr.toString())
    }

    // Zitat + Ursprung merken. Ohne Titel: nimm den Domain als Quelle.
    fun speichere(text: String, titel: String, adresse: String) {
        // A blank title falls back to the host of the address, or to an empty string if no host is
        // returned.
        val quelle = titel.trim().ifEmpty { Adressbasis.host(adresse) ?: "" }
        // The new quote goes first, so the list stays newest first. Text is cut to 5000
        // characters, and the whole file is rewritten on every change.
        speichere(listOf(Zitat(UUID.randomUUID().toString(), text.take(5000), quelle, adresse, Date())) + liste)
    }

    // Genau ein Zitat löschen.
    fun loesche(id: String) = speichere(liste.filterNot { it.id == id })

    // Alle Zitate löschen.
    fun loescheAlle() = speichere(emptyList())

    // Zitat nach der Vorlage `zitat.format` als Text aufbereiten.
    fun formatiert(z: Zitat): String = Texte.get("zitat.format")
        .replace("{text}", z.text)
        .replace("{titel}", z.titel)
        .replace("{adresse}", z.adresse)
        .replace("{datum}", Formatiert.datum(z.datum))
}
