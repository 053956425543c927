/*
 * Records one auction by turning each winning Bid into a WinningBid and summing their prices into
 * a total CPM. The constructor is private, and create() returns null when the response is missing
 * or has no winners, so every instance holds at least one winner. The single-value getters report
 * the first winning bid, while getJsonObject() lists all winners along with the totals.
 */
package com.lanrinex.mobile.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.data.WinningBid;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public class AuctionResult {

    private final String adUnitId;
    private final String auctionId;
    private final List<WinningBid> winningBids = new ArrayList<>();

    /**
     * The sum of every winner's price in CPM. For example, winners at 1.2 and 0.8 give 2.0, and
     * getPrice() then returns 0.002.
     */
    private Double totalBidPriceCPM = 0.0;

    private AuctionResult(String adUnitId, String auctionId, List<Bid> winningBids) {
        this.adUnitId = adUnitId;
        this.auctionId = auctionId;

        for (Bid bid : winningBids) {
            this.winningBids.add(new WinningBid(bid));
            this.totalBidPriceCPM += bid.getPrice();
        }
    }

    public static AuctionResult create(String adUnitId, BidResponse bidResponse) {
        if (bidResponse != null && !bidResponse.getWinningBids().isEmpty()) {
            // The auction id is the bid response's id.
            return new AuctionResult(adUnitId, bidResponse.getId(), bidResponse.getWinningBids());
        }
        return null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getBidId() {
        // Along with getDemandSource, getAdDomain and getCreativeId, this reports only the first
        // winner, even when isMultiWinner() is true.
        return winningBids.isEmpty() ? "" : winningBids.get(0).bidId;
    }

    public Double getPrice() {
        // CPM to revenue per unit impression
        return totalBidPriceCPM / 1000;
    }

    public Double getPriceCPM() {
        return totalBidPriceCPM;
    }

    public String getDemandSource() {
        return winningBids.isEmpty() ? "" : winningBids.get(0).demandSource;
    }

    public String getAdDomain() {
        return winningBids.isEmpty() ? "" : winningBids.get(0).adDomain;
    }

    public String getCreativeId() {
        return winningBids.isEmpty() ? "" : winningBids.get(0).creativeId;
    }

    public boolean isMultiWinner() {
        return winningBids.size() > 1;
    }

    public List<WinningBid> getWinningBids() {
        // Returns a new list each time, so callers adding or removing entries leave this result
        // unchanged.
        return new ArrayList<>(winningBids);
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adUnitId", adUnitId);
            jsonObject.put("auctionId", auctionId);
            // Prices are written as strings. Each winner's price is its cpm divided by 1000,
            // matching getPrice() for the total.
            jsonObject.put("totalBidPrice", String.valueOf(getPrice()));
            jsonObject.put("totalBidPriceCPM", String.valueOf(getPriceCPM()));
            if (!winningBids.isEmpty()) {
                JSONArray winningBidsJson = new JSONArray();
                for (WinningBid winningBid : winningBids) {
                    JSONObject winningBidJson = new JSONObject();
                    winningBidJson.put("bidId", winningBid.bidId);
                    winningBidJson.put("demandSource", winningBid.demandSource);
                    winningBidJson.put("price", String.valueOf(winningBid.cpm / 1000));
                    winningBidJson.put("priceCPM", String.valueOf(winningBid.cpm));
                    winningBidJson.put("adDomain", winningBid.adDomain);
                    winningBidJson.put("crid", winningBid.creativeId);
                    winningBidsJson.put(winningBidJson);
                }
                jsonObject.put("winningBids", winningBidsJson);
            }
        } catch (Exception e) {
            // An exception stops the building. It is logged, and the partly filled object is
            // returned.
            LogUtil.error(AuctionResult.class.getSimpleName(), e.toString());
        }
        return jsonObject;
    }
}
