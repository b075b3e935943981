/*
 * Shows one notification passed as the Parcelable "Notice" extra: its title in a TextView and its
 * HTML content in a JavaScript-enabled WebView, with http and https links opened in Navigator.
 * When the extra is missing, the activity finishes. The options menu offers a delete item that
 * removes the alert by id through the shared DataSQL and closes the screen.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.DataSQL;

import objects.Alert;

public class AlertDetail extends Activity {
	
	/**
	 * Static, so it is created once per process with the first AlertDetail as its context and
	 * reused afterwards.
	 */
	private static DataSQL data;
	Alert alert;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_detail);
        
        if (data == null) {
        	data = new DataSQL(this, null, 1);
        }
        
        TextView textInfo = (TextView) findViewById(R.id.textHeader);
        textInfo.setText(getString(R.string.alertDetail));
        
        alert = (Alert) getIntent().getParcelableExtra("Notice");
        if (alert != null) {       	
        	TextView titleAlert = (TextView) findViewById(R.id.titleAlert);
        	titleAlert.setText(alert.title);
        	
        	WebView mWebView = (WebView) findViewById(R.id.infoWeb);
    
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); 
    		mWebView.getSettings().setJavaScriptEnabled(true);
    	
    		mWebView.loadDataWithBaseURL("", alert.content, "text/html", "UTF-8", "");
  
    		mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	// Links with other schemes return false, so the WebView handles them itself.
                	if (url.startsWith("http://") || url.startsWith("https://")) {
                    	Intent intent = new Intent(view.getContext(), Navigator.class);
                    	intent.putExtra("url", url);
                    	startActivity(intent);
                        return true;
                    } else {
                    	return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
    		});	

    		// The content is loaded again after the client is set, so taps on its links go through
    		// the override above.
    		mWebView.loadDataWithBaseURL("", alert.content, "text/html", "UTF-8", "");
        } else {
        	finish();
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Notificacions - Detall", null);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// The item gets group 1, id 1 and order 1; id 1 is the value onOptionsItemSelected
    	// matches.
    	MenuItem item = menu.add(1,1,1,getString(R.string.delAlerts));
        item.setIcon(android.R.drawable.ic_menu_delete);
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem target){ 
    	int id = target.getItemId();
    	
    	switch (id) {
    		case 1:
    			// Deletes the stored notification with the shown alert's id, then closes the
    			// detail screen.
    			data.delNotification(alert.id);
    			finish();
	    	return true;
	    	}
    	return false;
    }
}
