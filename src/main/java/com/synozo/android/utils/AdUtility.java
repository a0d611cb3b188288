/*
 * Builds and loads native express ad views and inserts ad placeholder items into lists.
 * getInstance creates a single shared instance that holds a weak reference to the latest non-null
 * Context, plus an ad unit id and a size type that persist for every caller until a setter changes
 * them. The constructor converts dimension resources to dp and overwrites the public static size
 * fields. displayAd ties the steps together: getAddView builds a sized view, the view is added to
 * the layout, and loadAd starts the request.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.synozo.android.R;
import com.synozo.android.activities.IBaseObject;
import com.synozo.android.beans.MyPost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdUtility implements IAds{

    private static String TAG = "AdUtility";

    // NativeExpressAdView width and height.
    public static int NATIVE_EXPRESS_AD_WIDTH = 350;
    /**
     * These defaults hold only until the first instance is built, which replaces both grid sizes
     * and AD_LIST_WIDTH; AD_LIST_HEIGHT is never recalculated.
     */
    public static int NATIVE_EXPRESS_AD_HEIGHT = 100;
    public static int AD_LIST_WIDTH = 355;
    public static int AD_LIST_HEIGHT = 80;

    // The index of the first ad in the items list.
    public static final int AD_START_INDEX = 4;

    // The number of items in the list before an ad is inserted.
    public static final int ITEMS_PER_AD = 9;
    // The number of items in the list before an ad is inserted.
    public static final int POST_LIST_ITEMS_PER_AD = 13;

    // The index of the first ad in the items list.
    public static final int POST_AD_START_INDEX = 6;

    /**
     * AD_UNIT_ID is copied into adUnitId when the instance is created; the other ids take effect
     * only if passed to setAdUnitId.
     */
    public static String APP_ID = "YOUR_ADMOB_APP_ID";
    public static String AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";
    public static String AD_UNIT_ID_ALL_POST = "YOUR_AD_UNIT_ID_ALL_POST";
    public static String AD_UNIT_ID_MY_POSTS = "YOUR_AD_UNIT_ID_MY_POSTS";
    public static String AD_UNIT_ID_FAV_POSTS = "YOUR_AD_UNIT_ID_FAV_POSTS";
    public static String AD_UNIT_ID_POSTS = "YOUR_AD_UNIT_ID_POSTS";
    public static String AD_UNIT_ID_POST_VIEW = "YOUR_AD_UNIT_ID_POST_VIEW";
    public static String AD_UNIT_ID_POSTER = "YOUR_AD_UNIT_ID_POSTER";
    public static String AD_UNIT_ID_CHATS = "YOUR_AD_UNIT_ID_CHATS";

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private String adUnitId;
    private static AdUtility instance;
    /**
     * Static so that getInstance can swap the context on later calls; the weak reference lets the
     * context be collected while the shared instance lives on.
     */
    private static WeakReference<Context> wContext;

    public void setAdType(AD_TYPE adType) {
        this.adType = adType;
    }

    public enum AD_TYPE {
        LIST_SIZE , GRID_SIZE
    }

    private AD_TYPE adType = AD_TYPE.GRID_SIZE;

    private AdUtility(Context context){
        wContext = new WeakReference<>(context);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // getDimension returns pixels, so dividing by the system display density gives the dp
        // units AdSize takes: 700 px at density 2.0 becomes 350.
        NATIVE_EXPRESS_AD_WIDTH = Math.round(context.getResources().getDimension(R.dimen.ad_grid_width) / displayMetrics.density);
        NATIVE_EXPRESS_AD_HEIGHT = Math.round(context.getResources().getDimension(R.dimen.post_horizontal_item_height) / displayMetrics.density);
        AD_LIST_WIDTH = Math.round(context.getResources().getDimension(R.dimen.ad_grid_width) / displayMetrics.density);
        adUnitId = AD_UNIT_ID;
    }

    public static AdUtility getInstance(Context context){
        // Only the first call's context is used to compute sizes; later calls replace the weak
        // context only when it is non-null, so passing null keeps the previous context.
        if (instance == null){
            instance = new AdUtility(context);
            return instance;
        } else {
            if (context != null) {
                wContext = new WeakReference<>(context);
            }
            return instance;
        }
    }

    private AdSize getAdSize() {
        AdSize adSize = null;
        // GRID_SIZE uses the grid width and height; LIST_SIZE falls to the default branch and uses
        // the list pair.
        switch (adType){
            case GRID_SIZE:
                adSize = new AdSize(NATIVE_EXPRESS_AD_WIDTH, NATIVE_EXPRESS_AD_HEIGHT);
                break;
            default:
                adSize = new AdSize(AD_LIST_WIDTH, AD_LIST_HEIGHT);
        }
        return adSize;
    }

    public NativeExpressAdView getAddView(NativeExpressAdView nativeExpressAdView){
        nativeExpressAdView.setAdSize(getAdSize());
        nativeExpressAdView.setAdUnitId(adUnitId);
        return nativeExpressAdView;
    }

    @Override
    public void showAd() {

    }

    public NativeExpressAdView getAddView(){
        // Returns null once the stored context has been collected, and displayAd and loadAd both
        // treat null as nothing to show.
        if (wContext!= null && wContext.get() != null){
            return getAddView(new NativeExpressAdView(wContext.get()));
        }else{
            return null;
        }

    }

    public void loadAd(NativeExpressAdView nativeExpressAdView, AdListener listener){
        if (nativeExpressAdView == null){
            return;
        }
        nativeExpressAdView.setAdListener(listener);
        AdRequest adRequest = new AdRequest.Builder().build();
        nativeExpressAdView.loadAd(adRequest);
    }

    public void displayAd(ViewGroup layout){

        if (layout == null){
            return;
        }
        NativeExpressAdView nativeExpressAdView = getAddView();

        if (wContext == null || nativeExpressAdView == null){
            return;
        }
        // The view joins the layout before loading starts; a failed load only logs the error code,
        // and the empty view stays in place.
        layout.addView(nativeExpressAdView);
        loadAd(nativeExpressAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                LogUtility.error( TAG, "The previous Native Express ad failed to load. Attempting to" +
                        " load the next Native Express ad in the items list." + " errorCode: " + errorCode);
            }
        });
    }

    public List<Object> addNativeExpressAds(List<?> postList, int adStartIndex, int adItemsPerAd) {
        // Loop through the items array and place a new Native Express ad in every ith position in
        // the items List.
        List<Object> adnPostList = new ArrayList<>();
        adnPostList.addAll(postList);
        // A list that is non-empty but shorter than one interval gets a single ad at the end, so 5
        // items get an ad at index 5. An empty list goes to the loop, which adds nothing while the
        // start index exceeds 0.
        if (adnPostList.size() < adItemsPerAd && adnPostList.size() > 0){
            Object object = new MyPost();
            ((MyPost) object).setObjectType(IBaseObject.OBJECT_TYPE.AD_OBJECT);
            adnPostList.add(adnPostList.size(), object);
        }else {
            // The bound reads the growing list size, so each insert shifts later positions along:
            // 20 items with start 4 and step 9 get ads at 4, 13 and 22, the last one at the very
            // end.
            for (int i = adStartIndex; i <= adnPostList.size(); i += adItemsPerAd) {
                Object object = new MyPost();
                ((MyPost) object).setObjectType(IBaseObject.OBJECT_TYPE.AD_OBJECT);
                adnPostList.add(i, object);
            }
        }
        return adnPostList;
    }

    public List<Object> addNativeExpressAds(List<?> postList) {
        return addNativeExpressAds(postList, AD_START_INDEX, ITEMS_PER_AD);
    }

    public static <T extends IBaseObject> List<T>  addNativeExpressAds(List<T> postList, Class<T> baseClass) {
        // Loop through the items array and place a new Native Express ad in every ith position in
        // the items List.
        List<T> adnPostList = new ArrayList<>();
        adnPostList.addAll(postList);
        int adStartIndex = AD_START_INDEX;
        int adItemsPerAd = ITEMS_PER_AD;
        try {
            // Uses the same short-list rule as the instance method; if newInstance fails, the
            // exception is dropped and the list is returned with whatever ads were already
            // inserted.
            if (adnPostList.size() < adItemsPerAd && adnPostList.size() > 0){
                T object = baseClass.newInstance();
                object.setObjectType(IBaseObject.OBJECT_TYPE.AD_OBJECT);
                adnPostList.add(adnPostList.size(), object);
            }else {
                // Unlike the instance method, the bound is the original list size, so 20 items get
                // ads at 4 and 13 only, because 22 exceeds 20.
                for (int i = adStartIndex; i <= postList.size(); i += adItemsPerAd) {
                    T object = baseClass.newInstance();
                    object.setObjectType(IBaseObject.OBJECT_TYPE.AD_OBJECT);
                    adnPostList.add(i, object);
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
        }
        return adnPostList;
    }

}
