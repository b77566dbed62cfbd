// Stand-in for APS's MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy { DFP, CUSTOM }
