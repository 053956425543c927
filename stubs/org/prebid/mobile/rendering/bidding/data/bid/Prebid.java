// Stand-in replacement of the outside SDK's bid extension (ext.prebid): the ad type, event URLs and pass-through.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

public class Prebid {
    private final JSONObject json;

    Prebid(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public boolean isVideo() {
        return "video".equals(json.optString("type"));
    }

    /** The URL to call once the ad has loaded, or null. */
    public String getAdLoadedEventUrl() {
        JSONObject events = json.optJSONObject("events");
        return events == null ? null : events.optString("loaded", null);
    }

    public JSONObject getPassThrough() {
        return json.optJSONObject("passthrough");
    }
}
