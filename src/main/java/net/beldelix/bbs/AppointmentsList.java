/*
 * Lists the user's appointments in a WV web view, under the myAppointments title, and turns page
 * commands into native actions. Besides showing or hiding the loader, an addToCalendar command
 * with at least five params opens the calendar app's event editor prefilled with the appointment.
 * An appointmentDeleted command shows a toast. As in Appointments, the URL loads only when a
 * connection exists; otherwise the view shows its error page.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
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

public class AppointmentsList extends Activity {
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
        String title = getString(R.string.myAppointments);
        LinearLayout headerLayout = findViewById((R.id.headerText));
        TextView mTitle = findViewById(R.id.textHeader);
        mTitle.setText(title);
        headerLayout.setVisibility(View.VISIBLE);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, title, null);

        mWebView.setWebViewClient(new WVClient(null, false) {
            @Override
            public  void command(String path,String[] params) {
                if (path.equals("showLoader")) {
                    progrDialog.setVisibility(View.VISIBLE);
                } else if (path.equals("hideLoader")) {
                    hideLoader();
                }
                // This is a separate if, not an else-if, so the loader checks and this check are
                // independent. params.length > 4 guarantees that indexes 1 to 4 exist; params[0]
                // is not read.
                if (path.equals("addToCalendar") && params.length > 4) {
                    String name=WVClient.unserializeParam(params[1]);
                    try {
                        // The name may arrive URL-encoded. If decoding throws, the unserialized
                        // value is kept.
                        name= URLDecoder.decode(name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    String date=WVClient.unserializeParam(params[2]);
                    String hourStr=WVClient.unserializeParam(params[3]);
                    String address=WVClient.unserializeParam(params[4]);

                    // el parametre params[4] no s'a de fer servir, de moment...
                    String[] hour=hourStr!=null?hourStr.split("-"):null;
                    // hourStr is expected as a start-end range. For date D and hours "09:00 -
                    // 10:30", the split and trim give start "D 09:00" and end "D 10:30". Without a
                    // dash, both become just D.
                    String start=date+(hour!=null && hour.length>1?" "+hour[0].trim():"");
                    String end=date+(hour!=null && hour.length>1?" "+hour[1].trim():"");
                    // The pattern must match the strings built above, so the time part is added
                    // only when a range was found. A date or hour that does not fit the pattern
                    // raises ParseException and shows the error toast.
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd"+(hour!=null && hour.length>1?" HH:mm":""));
                    try {
                        Date startDate=formatter.parse(start);
                        Date endDate=formatter.parse(end);
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                        // Marked all-day exactly when no hour range was found, so both times are
                        // then midnight of the date.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, hour==null || hour.length <= 1);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                        intent.putExtra(CalendarContract.Events.TITLE, name);
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
                        String organAddr="Example Street 1 00000 Example City";
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, organAddr);
                        startActivity(intent);
                    } catch(ParseException p) {
                        // The message is chosen in the user's language through
                        // Utils.getStringByLocale.
                        Toast.makeText(AppointmentsList.this, Utils.getStringByLocale(AppointmentsList.this, R.string.errorAddingToCal, user.getLang()), Toast.LENGTH_LONG).show();
                    }
                } else if (path.equals("appointmentDeleted")) {
                    Toast.makeText(AppointmentsList.this, Utils.getStringByLocale(AppointmentsList.this, R.string.appointmentDeleted,user.getLang()), Toast.LENGTH_LONG).show();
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
        if (WVClient.existsConnection(this)) {
            mWebView.loadUrl(api.appointmentsListURL(), Request.getHeaders(this));
        } else {
            mWebView.loadError();
        }
    }

    private void hideLoader() {
        try {
            progrDialog.setVisibility(View.GONE);
        } catch(Exception e) {}
    }
    @Override
    protected void onPause() {
        super.onPause();
        hideLoader();
    }
}
