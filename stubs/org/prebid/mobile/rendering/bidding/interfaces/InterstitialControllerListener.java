// Stand-in replacement of the outside SDK's interstitial controller callbacks.
package org.prebid.mobile.rendering.bidding.interfaces;

import org.prebid.mobile.api.exceptions.AdException;

public interface InterstitialControllerListener {
    void onInterstitialReadyForDisplay();

    void onInterstitialClicked();

    void onInterstitialFailedToLoad(AdException exception);

    void onInterstitialDisplayed();

    void onInterstitialClosed();

    void onUserEarnedReward();
}
