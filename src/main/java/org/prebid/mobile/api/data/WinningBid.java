package org.prebid.mobile.api.data;

import org.prebid.mobile.rendering.bidding.data.bid.Bid;

/**
 * What an auction result keeps of one winning bid.
 */
public class WinningBid {

    /** The bid's generated id, the id that displayed bids are recorded under. */
    public final String bidId;
    public final String demandSource;
    public final String adDomain;
    public final String creativeId;
    public final double cpm;

    public WinningBid(Bid bid) {
        bidId = bid.getGeneratedBidId();
        demandSource = bid.getBidder();
        adDomain = bid.getAdomain();
        creativeId = bid.getCrid();
        cpm = bid.getPrice();
    }
}
