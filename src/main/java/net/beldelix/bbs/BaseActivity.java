/*
 * On creation, reads uid and userTypes from the Profile preferences and stores them as the
 * client_id and user_types analytics user properties. An empty string is used when a key is
 * absent, and later analytics events from the activity can then be grouped by these values.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base activity that sets the analytics user properties
 * from the stored profile.
 */
class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String id=profile.getString("uid","");
        mFirebaseAnalytics.setUserProperty("client_id", id);
        mFirebaseAnalytics.setUserProperty("user_types", profile.getString("userTypes",""));
    }
}
