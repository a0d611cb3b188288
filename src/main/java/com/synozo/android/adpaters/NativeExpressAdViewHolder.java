/*
 * Holds a RecyclerView row whose root LinearLayout receives a native express ad. The constructor
 * sets the ad unit id on the AdUtility instance for the view's context, takes an ad view from it
 * and starts loading. Once loaded, the ad view is detached from any previous parent and added to
 * the row, while a failure is only logged.
 */
package com.synozo.android.adpaters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.LogUtility;

public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout containerView;

    public NativeExpressAdViewHolder(View view, String id) {
        super(view);
        // The row's root view must be a LinearLayout, or this cast throws.
        containerView = (LinearLayout)view;
        final AdUtility adUtility = AdUtility.getInstance(view.getContext());
        adUtility.setAdUnitId(id);
        final NativeExpressAdView mNativeAd = adUtility.getAddView();
        adUtility.loadAd(mNativeAd, new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A View can have only one parent, and addView throws IllegalStateException if the
                // ad view is still attached elsewhere.
                if(mNativeAd.getParent() != null) {
                    ((ViewGroup) mNativeAd.getParent()).removeView(mNativeAd);
                }
                containerView.addView(mNativeAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Nothing is retried here, so the row stays empty after a failed load.
                LogUtility.error("NativeExpressAdViewHolder", "The previous Native Express ad failed to load. Attempting to"
                        + " load the next Native Express ad in the items list." + " errorCode: "+errorCode);
            }
        });

    }
}
