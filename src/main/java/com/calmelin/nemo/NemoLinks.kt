package com.calmelin.nemo

/**
 * Öffentliche Ziel-Adressen der Apps.
 */
object NemoLinks {
    /** Direkter Download der Android-App. */
    const val ANDROID = "https://search.app.example/download/app.apk"

    /** Die App im App Store. */
    const val IPHONE = "https://apps.apple.com/app/idAPP_STORE_ID"
}
