// Stand-in replacement of the outside SDK's bid response: an OpenRTB response whose bids are all winners.
package org.prebid.mobile.rendering.bidding.data.bid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.MobileSdkPassThrough;

public class BidResponse {
    private String id;
    private boolean hasParseError;
    private final List<Bid> winningBids = new ArrayList<>();
    private final Set<String> displayedBidIds = new HashSet<>();

    public BidResponse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            id = response.getString("id");
            JSONArray seatBids = response.optJSONArray("seatbid");
            for (int i = 0; seatBids != null && i < seatBids.length(); i++) {
                JSONObject seatBid = seatBids.getJSONObject(i);
                JSONArray bids = seatBid.getJSONArray("bid");
                for (int j = 0; j < bids.length(); j++) {
                    winningBids.add(new Bid(bids.getJSONObject(j), seatBid.optString("seat")));
                }
            }
        } catch (JSONException e) {
            hasParseError = true;
            winningBids.clear();
        }
    }

    private BidResponse(String id, Bid winningBid) {
        this.id = id;
        winningBids.add(winningBid);
    }

    public String getId() {
        return id;
    }

    public boolean hasParseError() {
        return hasParseError;
    }

    public List<Bid> getWinningBids() {
        return winningBids;
    }

    /** The first winning bid, or null. */
    public Bid getWinningBid() {
        // The SDK picks the bid whose ext.prebid.targeting carries the winning keywords; this stub
        // takes the first bid of the first seat that has any.
        return winningBids.isEmpty() ? null : winningBids.get(0);
    }

    /** One response per winning bid, each with its own set of displayed bid ids. */
    public List<BidResponse> splitByWinningBids() {
        List<BidResponse> responses = new ArrayList<>();
        for (Bid bid : winningBids) {
            responses.add(new BidResponse(id, bid));
        }
        return responses;
    }

    public boolean isVideo() {
        return getWinningBid() != null && getWinningBid().getPrebid().isVideo();
    }

    public MobileSdkPassThrough getMobileSdkPassThrough() {
        JSONObject passThrough = getWinningBid() == null ? null : getWinningBid().getPrebid().getPassThrough();
        return passThrough == null ? null : new MobileSdkPassThrough(passThrough);
    }

    public Set<String> getDisplayedBidIds() {
        return displayedBidIds;
    }

    public void addDisplayedBidId(String bidId) {
        displayedBidIds.add(bidId);
    }
}
