/*
 * Callbacks a host implements to enable or disable its top tick/cross controls and effects.
 */
package com.synozo.android.fragments;

public interface DisabilityListener
{
    void disableTopTickCross();

    void enableTopTickCross();

    void disableEffects(int effects);

    void enableEffects(int effects);
}
