// Stand-in for Google Play services' GoogleApiClient: a type only, never made.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
