/*
 * Shows an appointment-booking web page in a WV web view, titled from the Category extra in the
 * launching intent; without that extra the activity finishes. The page calls back through
 * WVClient.command paths that show or hide the loader, open AppointmentsList, or toast that an
 * appointment was created. The header's right item also opens AppointmentsList. The URL loads only
 * when WVClient reports a connection; otherwise the view shows its error page.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.API;
import lib.Request;
import lib.User;
import lib.Utils;
import lib.WV;
import lib.WVClient;

import objects.Category;

public class Appointments extends Activity {
    private ProgressBar progrDialog=null;
    API api;
    User user;
    private WV mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_acts);
        user=new User(this);
        api=new API(this);
        mWebView = findViewById(R.id.webView1);
        progrDialog=findViewById(R.id.loaderActions);
        Category category=getIntent().getParcelableExtra("Category");

        if (category!=null) {
            String title=category.name;
            LinearLayout headerLayout=findViewById((R.id.headerText));
            TextView mTitle = findViewById(R.id.textHeader);
            mTitle.setText(title);
            headerLayout.setVisibility(View.VISIBLE);
            FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, title, null);
        } else {
            // finish() only schedules the close, so the rest of onCreate still runs and sets up
            // the web client and the load.
            finish();
        }
        // Command names come from the loaded page, and paths not matched below are ignored.
        mWebView.setWebViewClient(new WVClient(null, false) {
            @Override
            public  void command(String path,String[] params) {
                if (path.equals("showLoader")) {
                    progrDialog.setVisibility(View.VISIBLE);
                } else if (path.equals("hideLoader")) {
                    hideLoader();
                } else if (path.equals("myAppointments")) {
                    myAppointments();
                } else if (path.equals("appointmentCreated")) {
                    Toast.makeText(Appointments.this, Utils.getStringByLocale(Appointments.this, R.string.appointmentCreated,user.getLang()), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void startLoading() {
                progrDialog.setVisibility(View.VISIBLE);
            }
            @Override
            public void finishLoading() {
                hideLoader();
            }
        });
        ImageView rightIc=findViewById(R.id.rightIc);
        rightIc.setVisibility(View.VISIBLE);
        rightIc.setImageResource(R.drawable.ic_action_name);

        LinearLayout rItem=findViewById(R.id.rightItem);
        rItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myAppointments();
            }
        });
        if (WVClient.existsConnection(this)) {
            // The request carries the headers from Request.getHeaders.
            mWebView.loadUrl(api.appointmentsURL(), Request.getHeaders(this));
        } else {
            mWebView.loadError();
        }
    }
    private void myAppointments() {
        Intent intent = new Intent();
        intent.setClass(this,AppointmentsList.class);
        startActivity(intent);
    }
    /**
     * Swallows any exception, so calls from page callbacks or onPause cannot crash the activity.
     */
    private void hideLoader() {
        try {
            progrDialog.setVisibility(View.GONE);
        } catch(Exception e) {}
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Hidden on pause so a spinner is not left showing when the user returns.
        hideLoader();
    }
}
