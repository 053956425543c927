// Stand-in replacement of the outside SDK's settings: only the ad server's address.
package org.prebid.mobile;

public class PrebidMobile {
    private static String serverUrl;

    /** The ad server's base address, e.g. http://127.0.0.1:8080; no address is fixed in the code. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }
}
