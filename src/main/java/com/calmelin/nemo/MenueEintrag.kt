package com.calmelin.nemo

/**
 * `unter` is a function, so sub-entries are built only when requested, on every call.
 */
class MenueEintrag(
    val symbol: Int,
    val titel: String,
    /** null = Blatt; sonst liefert es die Untereinträge. */
    val unter: (() -> List<MenueEintrag?>)? = null,
    /** Was der Eintrag ausführt. */
    val aktion: (() -> Unit)? = null
)
