// Stand-in for Google Mobile Ads' ad size (the Play services app is not here): a value.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
