/*
 * Holds the app's custom permission names as string constants for code to reference.
 */
package com.synozo.android;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.synozo.android.permission.MAPS_RECEIVE";
    public static final String C2D_MESSAGE = "com.synozo.android.permission.C2D_MESSAGE";
  }
}
