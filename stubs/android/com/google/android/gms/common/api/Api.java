/*
 * Stand-in for Google Play services' Api token (an outside SDK that can't be had here):
 * names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
