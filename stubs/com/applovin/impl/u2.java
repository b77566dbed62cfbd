// Stand-in for MAX's class of an ad view's (banner's) ad; AdData reads its response JSON through g().
package com.applovin.impl;

import com.applovin.mediation.MaxAdFormat;

public class u2 extends StandInAd {
    u2(String adUnitId, MaxAdFormat format) {
        super(adUnitId, format);
    }
}
