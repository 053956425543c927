// Stand-in replacement of the outside SDK's interstitial controller type.
package org.prebid.mobile.api.rendering;

import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface PrebidMobileInterstitialControllerInterface {
    void loadAd(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse);

    void show();

    void destroy();
}
