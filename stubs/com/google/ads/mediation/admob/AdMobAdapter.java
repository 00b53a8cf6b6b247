package com.google.ads.mediation.admob;

/**
 * Stand-in of the ad SDK (see README): names the ad network whose extras a request carries.
 */
public final class AdMobAdapter {
}
