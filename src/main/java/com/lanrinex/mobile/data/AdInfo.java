/*
 * Describes one ad event for the caller: the ad unit id and format string, plus, when built from a
 * bid response that has winning bids, the auction result and the revenue of the winners that were
 * displayed. The format checks compare the stored string with fixed names. The auction getters
 * return an empty string when there is no auction result.
 */
package com.lanrinex.mobile.data;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public class AdInfo {

    public String adUnitId;

    private String adFormat;
    private AuctionResult auctionResult = null;
    private Double totalAdRevenueCPM = 0.0;
    /**
     * Stays empty unless the bid-response constructor finds winning bids.
     */
    private Set<String> displayedBidIds = new HashSet<>();

    public AdInfo(String adUnitId, String adFormat) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public AdInfo(String adUnitId, String adFormat, BidResponse bidResponse) {
        this(adUnitId, adFormat);
        if (bidResponse != null && !bidResponse.getWinningBids().isEmpty()) {
            auctionResult = AuctionResult.create(adUnitId, bidResponse);
            displayedBidIds = bidResponse.getDisplayedBidIds();
            // Revenue counts only winning bids whose generated id was displayed. For example,
            // winners at 2.0 and 1.5 CPM with only the first displayed give 2.0.
            for (Bid bid : bidResponse.getWinningBids()) {
                if (displayedBidIds.contains(bid.getGeneratedBidId())) {
                    totalAdRevenueCPM +=  bid.getPrice();
                }
            }
        }
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adUnitId", adUnitId);
            if (auctionResult != null) {
                // With an auction result, the object holding only adUnitId is replaced by the
                // auction's own JSON, and the revenue fields are added to it as strings. Without
                // one, only adUnitId is returned.
                jsonObject = auctionResult.getJsonObject();
                jsonObject.put("totalAdRevenueCPM", String.valueOf(totalAdRevenueCPM));
                jsonObject.put("displayedBidIds", new JSONArray(displayedBidIds));
            }
        } catch (Exception e) {
            // A failure while building is logged, and whatever object exists at that point is
            // returned.
            LogUtil.error(AdInfo.class.getSimpleName(), e.toString());
        }
        return jsonObject;
    }

    public boolean isAdView() {
        return adFormat.equals("BANNER");
    }

    public boolean isMREC() {
        return adFormat.equals("MREC");
    }

    public boolean isFullscreenAd() {
        return isInterstitialAd() || isRewardedAd();
    }

    public boolean isRewardedAd() {
        return adFormat.equals("REWARDED");
    }

    public boolean isInterstitialAd() {
        return adFormat.equals("INTERSTITIAL");
    }

    public String getAdFormat() {
        return adFormat;
    }

    /**
     * For example, 2.0 CPM gives 0.002 per impression.
     */
    public Double getPrice() {
        // CPM to revenue per unit impression
        return totalAdRevenueCPM / 1000;
    }

    public Double getPriceCPM() {
        return totalAdRevenueCPM;
    }

    public String getDemandSource() {
        return auctionResult != null ? auctionResult.getDemandSource() : "";
    }

    public String getAdDomain() {
        return auctionResult != null ? auctionResult.getAdDomain() : "";
    }

    public String getBidId() {
        return auctionResult != null ? auctionResult.getBidId() : "";
    }

    public String getCreativeId() {
        return auctionResult != null ? auctionResult.getCreativeId() : "";
    }

    public String getAuctionId() {
        return auctionResult != null ? auctionResult.getAuctionId() : "";
    }
}
