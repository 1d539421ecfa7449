// Ersatz für GeckoView (org.mozilla.geckoview): die View GeckoView, die nur ihre Sitzung hält und
// nichts zeichnet, und BasicSelectionActionDelegate. Gecko meldet eine Textauswahl über
// onShowActionRequest; hier ruft ein Test das selbst auf: die Auswahl wird gemerkt und über die
// Activity ein ActionMode gestartet (aktionsModus), dessen Menü die Unterklasse füllt.
package org.mozilla.geckoview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

class GeckoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var sitzung: GeckoSession? = null

    val session: GeckoSession? get() = sitzung

    fun setSession(session: GeckoSession) { sitzung = session }

    fun releaseSession(): GeckoSession? = sitzung.also { sitzung = null }
}

open class BasicSelectionActionDelegate(protected val mActivity: Activity) :
    ActionMode.Callback, GeckoSession.SelectionActionDelegate {

    protected var mSelection: GeckoSession.SelectionActionDelegate.Selection? = null
    protected var mActionMode: ActionMode? = null

    /** Der laufende ActionMode der Auswahl, für einen Test, der einen Eintrag wählt. */
    val aktionsModus: ActionMode? get() = mActionMode

    override fun onShowActionRequest(session: GeckoSession, selection: GeckoSession.SelectionActionDelegate.Selection) {
        mSelection = selection
        mActionMode?.invalidate() ?: run { mActionMode = mActivity.startActionMode(this) }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {
        mActionMode = null
        mSelection = null
    }
}
