// Stand-in for MAX's class of an app-open ad; AdData reads its response JSON through g().
package com.applovin.impl;

import com.applovin.mediation.MaxAdFormat;

public class s2 extends StandInAd {
    s2(String adUnitId, MaxAdFormat format) {
        super(adUnitId, format);
    }
}
