// Stand-in for the Swelen ad SDK's ad listener.
package com.swelen.ads;

public interface m {

    /** An ad is shown. */
    void b(r ad);

    /** No ad could be shown; errorCode tells why. */
    void a(r ad, int errorCode);

    /** The ad was clicked. */
    void c(r ad);

    /** The ad was closed. */
    void d(r ad);

    /** Whether the ad may open its target; asked on a click. */
    boolean a(r ad);
}
