/*
 * Wraps Firebase Analytics in an eagerly created singleton. initializeTracker has to run first: it
 * keeps a tracker only when Google Play services report SUCCESS, and without one every send method
 * returns without logging. Every send logs a SELECT_CONTENT event, putting action in CONTENT_TYPE,
 * label in ITEM_ID and category in ITEM_CATEGORY. Numeric values are sent as decimal strings under
 * VALUE.
 */
package ru.privara.privara;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GMGoogleAnalytics {
    /**
     * Built when the class loads, so getInstance never returns null, but the tracker stays null
     * until initializeTracker runs.
     */
    private static final GMGoogleAnalytics mInstance = new GMGoogleAnalytics();
    private FirebaseAnalytics mTracker;

    public static GMGoogleAnalytics getInstance() {
        return mInstance;
    }

    /**
     * Can be called again. Each call re-checks Play services and replaces the tracker, setting it
     * to null when the check fails.
     */
    public void initializeTracker(String GAProperty, Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int statusCode  = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (statusCode != ConnectionResult.SUCCESS) {
            // Google Play services is not available/out of date.
            mTracker = null;
        }else{
            mTracker = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Checks for a null tracker first, so calls made before initialisation or without Play
     * services are dropped.
     */
    public void sendGAUserAction(String pCategory, String pAction, String pLabel) {
        if (mTracker == null) return;
        mTracker.setCurrentScreen(null,null,null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, pAction);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pLabel);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, pCategory);
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The value is turned into a string with Long.toString, for example 42 becomes "42", so it
     * arrives as text rather than as a number.
     */
    public void sendGAUserAction(String pCategory, String pAction, String pLabel, long pValue) {
        if (mTracker == null) return;
        mTracker.setCurrentScreen(null,null,null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, pAction);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pLabel);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, pCategory);
        bundle.putString(FirebaseAnalytics.Param.VALUE, Long.toString(pValue));
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Produces the same event shape as the valued user action. The time is stored under VALUE, so
     * the two can only be told apart by their category, action and label.
     */
    public void sendGAUserTime(String pCategory, String pAction, String pLabel, long pTime) {
        if (mTracker == null) return;
        mTracker.setCurrentScreen(null,null,null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, pAction);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pLabel);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, pCategory);
        bundle.putString(FirebaseAnalytics.Param.VALUE, Long.toString(pTime));
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The screen name is set as the current screen and also sent as ITEM_ID under the fixed
     * content type "GMScreenViews". The tracker's hash code is written to the debug log on every
     * call.
     */
    public void sendGAScreen(String screenName) {
        if (mTracker == null) return;
        Log.d("GMGoogleAnalytics", "sendGAScreen hashCode: " + mTracker.hashCode());
        mTracker.setCurrentScreen(null,screenName,null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "GMScreenViews");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, screenName);
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
