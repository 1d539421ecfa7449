/*
 * Holds one history entry: an id, an address, a title and a Long time value.
 */
package com.calmelin.nemo

class VerlaufEintrag(
    val id: Long,
    val adresse: String,
    val titel: String,
    val zeit: Long
)
