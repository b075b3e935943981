/*
 * Shows the information screen. On creation it sends the user to Login and finishes when the
 * stored profile fails Utils.checkUserInfo, records the screen with analytics, applies the saved
 * language (default "ca") and sets the header text. The "Profile" preferences handle lives in a
 * static field, so it is fetched once per process and reused by later instances.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.Utils;

public class AboutUs extends Activity {

	private static SharedPreferences profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
        if (profile == null) {
            profile = getSharedPreferences("Profile", MODE_PRIVATE);
        }

        // Check if user is logged
        if (!Utils.checkUserInfo(profile)) {
            Intent i = new Intent(getBaseContext(), Login.class);
            startActivity(i);
            finish();
        }
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, "Informació", null);

		// The locale is applied before setTexts, so any locale that Utils.setupLocale sets is
		// already in place when the header string resource is looked up.
		Utils.setupLocale(this, profile.getString("lang", "ca"));
        setTexts();
	}

    private void setTexts() {
        TextView textInfo = (TextView) findViewById(R.id.textHeader);
        textInfo.setText(R.string.information);
    }   
}
