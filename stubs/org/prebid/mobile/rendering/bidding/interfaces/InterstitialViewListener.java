// Stand-in replacement of the outside SDK's interstitial view callbacks.
package org.prebid.mobile.rendering.bidding.interfaces;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.InterstitialView;
import org.prebid.mobile.rendering.models.AdDetails;

public interface InterstitialViewListener {
    void onAdLoaded(InterstitialView interstitialView, AdDetails adDetails);

    void onAdFailed(InterstitialView interstitialView, AdException exception);

    void onAdDisplayed(InterstitialView interstitialView);

    void onAdCompleted(InterstitialView interstitialView);

    void onAdClicked(InterstitialView interstitialView);

    void onAdClickThroughClosed(InterstitialView interstitialView);

    void onAdClosed(InterstitialView interstitialView);
}
