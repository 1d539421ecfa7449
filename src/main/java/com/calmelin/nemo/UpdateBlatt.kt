/*
 * Shows a sheet offering a newer version. It has a centred notice, with the version name put in
 * place of {version}, and a large button that closes the sheet and then opens the given address.
 */
package com.calmelin.nemo

import android.view.Gravity

/** Das Blatt zum Update: Hinweis mit Versionsname und ein Knopf zum Laden. */
fun zeigeUpdate(activity: MainActivity, name: String, adresse: String) {
    activity.blaetter.zeige({ Texte.get("update.titel") }, emptyList(), false) { l ->
        l.gravity = Gravity.CENTER_HORIZONTAL
        l.addView(activity.ui.text(
            Texte.get("update.text").replace("{version}", name), 16f, Farben.text
        ).apply {
            gravity = Gravity.CENTER
            setPadding(
                activity.ui.dp(12), activity.ui.dp(28),
                activity.ui.dp(12), activity.ui.dp(24)
            )
        }, activity.ui.voll())
        l.addView(activity.ui.grosserKnopf(Texte.get("update.laden")) {
            // Close the sheet first, so it is gone before the address is opened.
            activity.blaetter.zurueck()
            activity.oeffne(adresse)
        }, activity.ui.voll())
    }
}
