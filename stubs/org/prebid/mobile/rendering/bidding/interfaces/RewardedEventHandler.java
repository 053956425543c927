// Stand-in replacement of the outside SDK's rewarded event handler: takes the auction's outcome from the ad unit.
package org.prebid.mobile.rendering.bidding.interfaces;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface RewardedEventHandler {
    /** The server answered; the response may have a parse error or no winning bids. */
    void onBidResponse(BidResponse bidResponse);

    /** The request failed or no bid came back. */
    void onBidRequestFailed(AdException exception);
}
