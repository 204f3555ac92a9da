/*
 * Exposes the ad pool through ContentProvider.call so other processes can fetch and add ads
 * without any table access; query, insert, update, delete and getType all throw. call dispatches
 * on the method string. The fetch methods return a Bundle holding the ad as Gson JSON under
 * KEY_AD, and the size method returns an int under KEY_INTERSTITIAL_POOL_SIZE. The add method
 * parses arg into an Ad and returns nothing. Null is returned when no ad is available, when an
 * exception is caught, for the add method, and for unknown method names.
 */
package com.ad.adcaffe.network;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ad.adcaffe.Model.Ad;
import com.google.gson.Gson;

public class AdCaffeProvider extends ContentProvider {


    public static final String URI = "AdCaffeProvider";

    public static final String METHOD_FETCH_NATIVE_AD = "METHOD_FETCH_NATIVE_AD";
    public static final String METHOD_FETCH_INTERSTITIAL_AD = "METHOD_FETCH_INTERSTITIAL_AD";
    public static final String METHOD_GET_INTERSTITIAL_POOL_SIZE = "METHOD_GET_INTERSTITIAL_POOL_SIZE";
    /**
     * Its string value lacks the METHOD_ prefix the other names use, so callers must pass the
     * constant rather than a typed-out name.
     */
    public static final String METHOD_ADD_INTERSTITIAL_AD_TO_POOL = "ADD_INTERSTITIAL_AD_TO_POOL";

    public static final String KEY_AD = "ad";
    public static final String KEY_INTERSTITIAL_POOL_SIZE = "interstitial_pool_size";
    public static final String KEY_ISPRELOAD = "ispreload";
    public static final String KEY_FB_TOKEN = "fb_token";

    public AdCaffeProvider() {
    }

    private Gson gson = new Gson();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // method must be non-null, because equals is called on it directly.
        if (method.equals(METHOD_FETCH_NATIVE_AD)) {
            return fetchNativeAd();
        }

        if (method.equals(METHOD_FETCH_INTERSTITIAL_AD)) {
            return fetchInterstitialAd();
        }

        if (method.equals(METHOD_GET_INTERSTITIAL_POOL_SIZE)) {
            return getInterstitialPoolSize();
        }

        if (method.equals(METHOD_ADD_INTERSTITIAL_AD_TO_POOL)) {
            // Unlike the other branches, this falls through to return null, so callers get no
            // confirmation that the add worked.
            addInterstitialAdToPool(arg);
        }


        return null;

    }

    /**
     * Takes the next native ad from the pool and serialises it with Gson. An empty pool or an
     * exception gives null rather than an empty Bundle.
     */
    private Bundle fetchNativeAd() {

        try {
            Bundle bundle = new Bundle();
            Ad ad = AdPool.getInstance(getContext()).fetchNativeAd();

            if (ad != null) {
                bundle.putString(KEY_AD, gson.toJson(ad));
                return bundle;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Works the same way as fetchNativeAd, but for the interstitial pool.
     */
    private Bundle fetchInterstitialAd() {

        try {
            Bundle bundle = new Bundle();
            Ad ad = AdPool.getInstance(getContext()).fetchInterstitialAd();

            if (ad != null) {
                bundle.putString(KEY_AD, gson.toJson(ad));
                return bundle;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the count in a Bundle. Null means the lookup threw, which is distinct from a size of
     * 0.
     */
    private Bundle getInterstitialPoolSize() {

        try {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_INTERSTITIAL_POOL_SIZE, AdPool.getInstance(getContext()).getInterstitialPoolSize());
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * arg must be the JSON of an Ad, in the form fetchInterstitialAd produces. Malformed JSON is
     * caught and only logged, so nothing is added.
     */
    private void addInterstitialAdToPool(String adJson) {
        try {
            Ad ad = gson.fromJson(adJson, Ad.class);
            AdPool.getInstance(getContext()).addInterstitialAd(ad);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
