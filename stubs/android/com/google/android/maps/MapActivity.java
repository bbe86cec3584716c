/*
 * Stand-in for Google Maps v1's MapActivity (an outside library that can't be had here):
 * the plain MapView stand-in needs nothing from the activity that hosts it.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
