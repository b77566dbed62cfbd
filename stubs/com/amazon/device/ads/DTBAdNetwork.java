// Stand-in for the mediation networks APS bids for.
package com.amazon.device.ads;

/**
 * Only MAX here; APS's enum names other networks too.
 */
public enum DTBAdNetwork { MAX }
