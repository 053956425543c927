/*
 * Holds one error report and turns it into a JSON object. The constructor stamps the creation
 * time, a fixed SDK version string and the OS name, and the caller fills the other fields before
 * calling toJsonObject.
 */
package org.prebid.mobile.logging;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLog {
    public String adUnitId;

    public String errorMessage;

    public String demandSource;

    public String errorStage;

    public String accountId;

    public String bidId;

    public long timestamp;

    public String sdkVersion;

    public String deviceOS;

    public String adomain;

    public RemoteLog() {
        this.timestamp = System.currentTimeMillis();
        this.sdkVersion = "2.6.0";
        this.deviceOS = "Android";
    }

    /**
     * Each field goes under a key of the same name. A field left null produces no key, because
     * org.json's put removes the mapping when the value is null.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("timestamp", this.timestamp);
        json.put("adUnitId", this.adUnitId);
        json.put("bidId", this.bidId);
        json.put("accountId", this.accountId);
        json.put("demandSource", this.demandSource);
        json.put("errorMessage", this.errorMessage);
        json.put("errorStage", this.errorStage);
        json.put("deviceOS", this.deviceOS);
        json.put("sdkVersion", this.sdkVersion);
        json.put("adomain", this.adomain);
        return json;
    }
}
