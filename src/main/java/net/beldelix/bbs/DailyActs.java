/*
 * Shows the daily-activities page in a WebView under a category header. It reacts to commands the
 * page sends through a WVClient subclass. "addToCalendar" opens the device calendar editor with an
 * event built from the page's arguments. "detail" logs an analytics event and opens WebContainer
 * on the activity-detail URL. The loader bar appears when the client reports a load starting and
 * hides when it finishes or the activity pauses.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.API;
import lib.Request;
import lib.User;
import lib.Utils;
import lib.WV;
import lib.WVClient;

import objects.Category;

public class DailyActs extends Activity {

    API api;
    /**
     * WebView
     */
    private WV mWebView;

    /**
     * Supplies the language for the localized toast and title strings used in commands.
     */
    User user;
    /**
     * Cuadro de dialogo para cargar una pagina
     */
    private ProgressBar progrDialog = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_acts);
        user = new User(this);
        api = new API(this);
        mWebView = (WV) findViewById(R.id.webView1);
        progrDialog = (ProgressBar) findViewById(R.id.loaderActions);
        // The launching intent should carry a parcelable "Category" whose name becomes the header
        // and analytics screen name; without it the activity is finished.
        Category category = getIntent().getParcelableExtra("Category");
        if(category != null){
            LinearLayout headerT = (LinearLayout) findViewById(R.id.headerText);
            TextView title = (TextView) findViewById(R.id.textHeader);
            title.setText(category.name);
            headerT.setVisibility(View.VISIBLE);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            mFirebaseAnalytics.setCurrentScreen(this, category.name, null);
        } else {
            finish();
        }


        WVClient wvClient = new WVClient(null, false) {

            @Override
            public void command(String type, String[] args){
                // Needs more than four entries, because args[1] to args[4] are read as title,
                // date, time range and description.
                if(type.equals("addToCalendar") && args.length > 4){
                    String title = WVClient.unserializeParam(args[1]);
                    try {
                        // The title arrives URL-encoded; if decoding throws, it stays as received.
                        title = URLDecoder.decode(title, "UTF-8");
                    } catch (UnsupportedEncodingException e) { }
                    String dateSt = WVClient.unserializeParam(args[2]);
                    String dateStart = dateSt;
                    String timeSt = WVClient.unserializeParam(args[3]);
                    // A range such as "10:00 - 12:00" splits on "-" and is trimmed, so the start
                    // becomes the date plus " 10:00" and the end the date plus " 12:00".
                    String[] dates = timeSt != null ? timeSt.split("-") : null;
                    dateStart += dates != null && dates.length > 1 ? " " + dates[0].trim() : "";
                    String dateEnd = dateSt;
                    dateEnd += dates != null && dates.length > 1 ? " " + dates[1].trim() : "";
                    String body = WVClient.unserializeParam(args[4]);
                    // With a time range both ends are parsed with minutes; without one, the bare
                    // date is parsed and used as begin and end of an all-day event.
                    if (dates != null && dates.length > 1){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            Date date = sdf.parse(dateStart);
                            Date date2 = sdf.parse(dateEnd);
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            // The calendar event item type together with ACTION_EDIT opens the
                            // calendar's event editor prefilled with these extras.
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra("beginTime", date.getTime());
                            intent.putExtra("allDay", dates == null || dates.length <= 1);
                            intent.putExtra("endTime", date2.getTime());
                            intent.putExtra("title", title);
                            intent.putExtra("description", body);
                            intent.putExtra("eventLocation", "Carrer Exemple 12 00000 Ciutat");
                            startActivity(intent);
                        } catch (ParseException e) {
                            Toast.makeText(DailyActs.this, Utils.getStringByLocale(DailyActs.this, R.string.errorAddingToCal, user.getLang()),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date = sdf.parse(dateStart);
                            Date date2 = sdf.parse(dateStart);
                            Intent intent2 = new Intent(Intent.ACTION_EDIT);
                            intent2.setType("vnd.android.cursor.item/event");
                            intent2.putExtra("beginTime", date.getTime());
                            intent2.putExtra("allDay", true);
                            intent2.putExtra("endTime", date2.getTime());
                            intent2.putExtra("title", title);
                            intent2.putExtra("description", body);
                            intent2.putExtra("eventLocation", "Carrer Exemple 12 00000 Ciutat");
                            startActivity(intent2);
                        } catch (ParseException e) {
                            // Same fallback for a bare date that doesn't match "yyyy-MM-dd".
                            Toast.makeText(DailyActs.this, Utils.getStringByLocale(DailyActs.this, R.string.errorAddingToCal, user.getLang()),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }else if(type.equals("detail") && args.length > 1){
                    Bundle bundle = new Bundle();
                    bundle.putString("q_id", args[1]);
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("Activitat_Detall", bundle);

                    Intent i = new Intent();
                    i.setClass(DailyActs.this, WebContainer.class);
                    // WebContainer gets a Category titled with the localized "activity" string and
                    // carrying the detail URL built for this id.
                    i.putExtra("Category", new Category(1, Utils.getStringByLocale(DailyActs.this, R.string.activity, user.getLang()),
                            null, Settings.ACTIVITY_DETAIL_PAGE, 0, null, null, 0, api.activitiesDetailURL(args[1])));
                    startActivity(i);
                }
            }

            @Override
            public void startLoading() {
                progrDialog.setVisibility(View.VISIBLE);
            }

            @Override
            public void finishLoading(){
                hideLoader();
            }

        };

        mWebView.setWebViewClient(wvClient);

        if(WVClient.existsConnection(this)){
            // The first load sends the headers from Request.getHeaders; with no connection
            // loadError is shown instead.
            mWebView.loadUrl(api.dailyActivitiesURL(), Request.getHeaders(this));
        }else{
            mWebView.loadError();
        }
    }

    private void hideLoader(){
        //Cerramos el cuadro de dialogo
        try{
            // Wrapped in try so hiding the loader never throws out of a callback or onPause.
            progrDialog.setVisibility(View.GONE);
        }catch(Exception e){
            //Nohacemos nada
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the loader on every pause, whatever the load state.
        hideLoader();
    }
}
