/*
 * Declares one no-argument method, showAd, whose behaviour each implementer supplies.
 */
package com.synozo.android.utils;

public interface IAds {
    void showAd();
}
