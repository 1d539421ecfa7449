// Ersatz für GeckoView (org.mozilla.geckoview), das hier nicht zu haben ist: GeckoResult und
// AllowOrDeny, nur die Teile, die Nemo aufruft. Ein Ergebnis wird einmal erfüllt (Wert oder
// Fehler); wartende accept-Rückrufe laufen auf dem Faden, der es erfüllt, ein schon erfülltes
// Ergebnis ruft sofort zurück.
package org.mozilla.geckoview

enum class AllowOrDeny { ALLOW, DENY }

open class GeckoResult<T> {
    private var fertig = false
    private var wert: T? = null
    private var fehler: Throwable? = null
    private val wartende = mutableListOf<() -> Unit>()

    fun complete(value: T?) = beende(value, null)
    fun completeExceptionally(exception: Throwable) = beende(null, exception)

    private fun beende(v: T?, f: Throwable?) {
        val jetzt = synchronized(this) {
            check(!fertig) { "GeckoResult ist schon erfüllt" }
            fertig = true; wert = v; fehler = f
            wartende.toList().also { wartende.clear() }
        }
        jetzt.forEach { it() }
    }

    fun accept(onValue: (T?) -> Unit) = accept(onValue, null)

    fun accept(onValue: ((T?) -> Unit)?, onException: ((Throwable) -> Unit)?) {
        val aufgabe: () -> Unit = { val f = fehler; if (f == null) onValue?.invoke(wert) else onException?.invoke(f) }
        synchronized(this) { if (!fertig) { wartende += aufgabe; return } }
        aufgabe()
    }

    /** Der Wert eines erfüllten Ergebnisses; ein Fehler wird geworfen, ein offenes Ergebnis auch. */
    fun poll(): T? = synchronized(this) {
        check(fertig) { "GeckoResult ist noch offen" }
        fehler?.let { throw it }
        wert
    }

    companion object {
        @JvmStatic fun <U> fromValue(value: U?): GeckoResult<U> = GeckoResult<U>().apply { complete(value) }
        @JvmStatic fun <U> fromException(error: Throwable): GeckoResult<U> = GeckoResult<U>().apply { completeExceptionally(error) }
        @JvmStatic fun allow(): GeckoResult<AllowOrDeny> = fromValue(AllowOrDeny.ALLOW)
        @JvmStatic fun deny(): GeckoResult<AllowOrDeny> = fromValue(AllowOrDeny.DENY)
    }
}
