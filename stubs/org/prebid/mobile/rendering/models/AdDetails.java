// Stand-in replacement of the outside SDK's loaded-ad details; nothing reads its contents.
package org.prebid.mobile.rendering.models;

public class AdDetails {
}
