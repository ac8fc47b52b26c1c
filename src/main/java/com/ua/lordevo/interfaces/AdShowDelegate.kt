package com.ua.lordevo.interfaces

/**
 * Lets a list show the screen's interstitial ad before it runs a row's action.
 */
interface AdShowDelegate {
    /**
     * HistoryActivity implements this. Calling it leaves the screen's ad no longer loaded.
     */
    fun onInterstitialAdShow()
}
