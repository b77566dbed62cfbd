// Stand-in for MAX's class of a full-screen ad; AdData reads its response JSON through g().
package com.applovin.impl;

import com.applovin.mediation.MaxAdFormat;

public class t2 extends StandInAd {
    t2(String adUnitId, MaxAdFormat format) {
        super(adUnitId, format);
    }
}
