// Stand-in for the reward MAX grants with a rewarded ad; the code only passes it on.
package com.applovin.mediation;

/**
 * Empty here; MAX's MaxReward gives getLabel and getAmount.
 */
public interface MaxReward {
}
