package com.lanrinex.mobile.eventhandlers;

import com.lanrinex.mobile.data.AuctionResult;
import com.lanrinex.mobile.data.ErrorInfo;
import com.lanrinex.mobile.listeners.AdRequestListener;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.RewardedEventHandler;

/**
 * Turns the auction's outcome that the rewarded ad unit hands over into the request listener's
 * success or failure.
 */
public class KnxRewardedAdEventHandler implements RewardedEventHandler {

    private final String adUnitId;

    private AdRequestListener adRequestListener;

    public KnxRewardedAdEventHandler(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
    }

    @Override
    public void onBidResponse(BidResponse bidResponse) {
        // create() gives null for a response without winners, which a parse error also leaves.
        AuctionResult auctionResult = AuctionResult.create(adUnitId, bidResponse);
        if (auctionResult == null) {
            fail(bidResponse.hasParseError() ? "The bid response could not be parsed" : "The auction has no winning bids");
        } else if (adRequestListener != null) {
            adRequestListener.onRequestSuccess(auctionResult);
        }
    }

    @Override
    public void onBidRequestFailed(AdException exception) {
        fail(exception.getMessage());
    }

    private void fail(String reason) {
        if (adRequestListener != null) {
            adRequestListener.onRequestFailed(adUnitId, new ErrorInfo(reason));
        }
    }
}
