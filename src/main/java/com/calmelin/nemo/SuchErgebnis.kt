package com.calmelin.nemo

/** Ein Treffer der eigenen Suchseite – nur reine Texte. */
data class SuchErgebnis(val url: String, val title: String?, val snippet: String?)
