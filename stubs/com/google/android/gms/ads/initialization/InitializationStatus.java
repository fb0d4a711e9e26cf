// Stand-in for the mobile ads SDK's initialization status.
package com.google.android.gms.ads.initialization;

/**
 * Reports no adapter states, unlike the SDK's status.
 */
public class InitializationStatus {
}
