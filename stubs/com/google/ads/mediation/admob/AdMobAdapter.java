// Stand-in for the ads SDK's AdMob mediation adapter; it only keys the network extras.
package com.google.ads.mediation.admob;

/**
 * Empty here; only its Class object is used as a key.
 */
public class AdMobAdapter {
}
