// Stand-in replacement of the outside SDK's bid: one OpenRTB bid of a seat.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

public class Bid {
    private final JSONObject json;
    private final String bidder;
    private final Prebid prebid;

    Bid(JSONObject json, String bidder) {
        this.json = json;
        this.bidder = bidder;
        JSONObject ext = json.optJSONObject("ext");
        prebid = new Prebid(ext == null ? null : ext.optJSONObject("prebid"));
    }

    /** The id the server generated for this bid. */
    public String getGeneratedBidId() {
        return json.optString("id");
    }

    public double getPrice() {
        return json.optDouble("price", 0);
    }

    public String getBidder() {
        return bidder;
    }

    public String getAdm() {
        return json.optString("adm");
    }

    public String getAdomain() {
        return json.optJSONArray("adomain") == null ? "" : json.optJSONArray("adomain").optString(0);
    }

    public String getCrid() {
        return json.optString("crid");
    }

    public String getNurl() {
        return json.optString("nurl", null);
    }

    public Prebid getPrebid() {
        return prebid;
    }
}
