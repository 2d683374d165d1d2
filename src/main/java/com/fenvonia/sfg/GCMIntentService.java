/*
 * Exposes the shared GCM intent service under this app's package, unchanged.
 */
package com.fenvonia.sfg;

public class GCMIntentService extends com.webapp.android.GCMIntentService {
}
