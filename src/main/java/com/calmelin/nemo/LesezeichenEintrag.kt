package com.calmelin.nemo

/** Ein Lesezeichen: eine Adresse mit Titel. */
class LesezeichenEintrag(
    val id: Long,
    /** Die Adresse der Seite. */
    val adresse: String,
    /** Der Titel der Seite. */
    val titel: String,
    val position: Long
)
