// Stand-in for Google Play services' location settings states (no Play services app here); the code reads none of it.
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
