package com.calmelin.nemo

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import org.mozilla.geckoview.BasicSelectionActionDelegate

// Setzt die normale Textauswahl von GeckoView fort, fügt ihr aber einen zusätzlichen Menüeintrag
// `zitat.speichern` hinzu. Mit diesem Eintrag wird der ausgewählte Text gespeichert.
class ZitatAuswahl(
    private val activity: MainActivity,
    private val tab: NemoTab
) : BasicSelectionActionDelegate(activity) {
    private val ZITAT = 0x4E_45_4D_4F // „NEMO“

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val ok = super.onCreateActionMode(mode, menu)
        // The check keeps the entry from being added twice if the menu is built again. 50 sets its
        // order among the other items.
        if (menu.findItem(ZITAT) == null) menu.add(0, ZITAT, 50, Texte.get("zitat.speichern"))
        return ok
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId == ZITAT) {
            val text = mSelection?.text?.trim().orEmpty()
            // A blank selection saves nothing, but the menu still closes and the click counts as
            // handled.
            if (text.isNotEmpty()) {
                Zitate.speichere(text, tab.seitenTitel, tab.adresse)
                activity.meldung(Texte.get("zitat.gespeichert"))
            }
            mode.finish()
            return true
        }
        return super.onActionItemClicked(mode, item)
    }
}
