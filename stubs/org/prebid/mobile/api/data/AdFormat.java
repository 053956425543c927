// Stand-in replacement of the outside SDK's ad formats: the two an interstitial chain uses.
package org.prebid.mobile.api.data;

public enum AdFormat { INTERSTITIAL, VAST }
