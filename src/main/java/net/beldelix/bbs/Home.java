/*
 * Main menu screen: lists categories from the local database, routes a tapped category to the
 * matching activity and shows remote splash dialogs. onCreate checks the user, clears the stored
 * splash time, builds the list, shows a splash unless the intent opts out, and registers a
 * receiver for "net.beldelix.bbs.UpdateView". onResume refreshes the unread-alert badge and shows
 * the splash again once more than twelve hours have passed since the stored time. A second path,
 * showSplashIfNeeded, shows cached revoked content or fetches it with GetSplashInfo, then renders
 * it through showSplash. onDestroy unregisters the receiver and may close the session.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import lib.CustomAdapterHomeCategory;
import lib.DownloadImageSplash;
import lib.DownloadImageSplashV2;
import lib.ImageStorage;
import lib.PermissionManager;
import lib.Response;
import lib.Utils;

import objects.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivityWithToolbar {

    /**
     * Set from the "killActivity" intent extra; when true, onDestroy calls closeSession.
     */
    private boolean killActivity = false;
    private boolean notShowSplash =  false;
    CustomAdapterHomeCategory adaptor;
    PermissionManager pm;
    /**
     * Base name of the stored splash image. showSplashIfNeeded loads it as "/" + name + ".jpg",
     * and GetSplashInfo removes it when the splash is not revoked.
     */
    public static String fileSplashName = "splash_image_24";
    /**
     * 12 * 60 * 60 = 43200 seconds, compared in onResume against the seconds elapsed since
     * "dateSplash".
     */
    private static int splashDefaultRepeatTime = 12 * 60 * 60; //please set time in hours * 60 * 60 (one hour)



    String device_id = null;
    FirebaseAnalytics mFirebaseAnalytics;
    ListView options;
    ImageView leftIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_list);

        // finish only schedules the close, so the setup below still runs after Login is started.
        if (!Utils.checkUserInfo(profile)){
            startActivity(new Intent(getBaseContext(), Login.class));
            finish();
        }

        // set texts on header
        TextView header = (TextView)findViewById(R.id.textHeader);
        header.setText(getString(R.string.main_menu));

        device_id = Utils.generateDeviceId(this);

        // With the key removed, the next onResume reads 0 and only stores the timestamp, as the
        // splash is created here.
        SharedPreferences.Editor editor = profile.edit();
        editor.remove("dateSplash");
        editor.commit();
        String lang = profile.getString("lang", "ca");
        Utils.setupLocale(this, lang);

        // killActivity makes onDestroy close the session. notShowSplash only suppresses the splash
        // created here, not the one a later onResume shows once the repeat time has passed.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false for absent keys, so both flags default to off.
            killActivity = extras.getBoolean("killActivity");
            notShowSplash = extras.getBoolean("notShowSplash");
        }

        options = (ListView)findViewById(R.id.menuSide);

        setListData();
        initMenu();

        if (!notShowSplash){
            createSplashDialog();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.beldelix.bbs.UpdateView");
        // Bind the listener to Android
        receiver = new COFBBroadcastReceiver();
        // Android 14 and later require an explicit export flag when a receiver is registered at
        // runtime; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Inici", null /* class override */);
    }

    /**
     * Only the storage request code is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionManager.PERMISSION_STORAGE:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // In this part of the function I want to refresh the getview
                    // of my listView without reloading my Activity
                    adaptor.notifyDataSetChanged();
                } else {
                    // Initialize the dialog and set the content
                     final Dialog npDialog = new Dialog(this);
                    // The title feature has to be requested before setContentView. The dialog
                    // spans the screen width and stays cancelable, and its cancel button dismisses
                    // it.
                    npDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    npDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                     npDialog.setCancelable(true);
                     npDialog.setContentView(R.layout.no_storage_permssion);

                    npDialog.show();

                    Button cancel = (Button) npDialog.findViewById(R.id.cancel);
                    // Dismiss the dialog when cancel is pressed
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                         public void onClick(View v) {
                            npDialog.dismiss();
                          }

                    });

                }
                }
    }


    private void setListData() {
        // Categories are read for the stored language, defaulting to "ca".
        final ArrayList<Category> items = data.getCategories(profile.getString("lang", "ca"), 1);

        ListView listView = (ListView)findViewById(R.id.listOptions);

        // add footer empty
        listView.addFooterView(new View(this),null, true);

        // The adapter receives the current unread alert count; setBadge later updates it in place
        // without rebuilding the list.
        adaptor = new CustomAdapterHomeCategory(this, R.layout.home_category_row, items, data.getUnreadedAlerts());
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                // List positions index straight into items, in the order the database returned
                // them.
                Category category = items.get(position);
                // We are not going to redirect as one is a category
                if (category.idc == -1) return;

                nextPageCategory(v, category);
            }
        });
    }

    /**
     * Here we create a Remote Splash for some events
     */
    private void createSplashDialog(){
        // The dialog fills the screen over a transparent background. Its back key is swallowed,
        // and the dialog and its loader are handed to DownloadImageSplash.
        final Dialog dialog = new Dialog(this);
        final ImageView image;
        final ProgressBar loading;

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //We have to remove the title from the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must run before this setContentView.
        dialog.setContentView(R.layout.remote_splash);
        image    = (ImageView) dialog.findViewById(R.id.splashImage);
        loading  = (ProgressBar) dialog.findViewById(R.id.splashLoader);

        // Set the dimensions of the dialog
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        //we don't want this dialog to be cancelable
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        dialog.show();

        // The URL appends the screen diagonal in whole inches to Utils.SPLASH_URL. It travels on
        // the view's tag, and that view is what the downloader receives.
        image.setTag(Utils.SPLASH_URL + "&" + screenSize());

        DownloadImageSplash downloader = new DownloadImageSplash(loading, dialog);
        downloader.execute(image);
    }


    private void nextPageCategory(View v, Category category){
        Intent i = new Intent();
        // Target screens such as DispensationGuide read "pageTitle" to set their header.
        i.putExtra("pageTitle", category.name);
        // Type "n" opens WebInfo, and "f" opens WebContainer with the billing URL. Any other type
        // is routed by its image key. A key matching none of the branches leaves the intent with
        // no target class, and nothing is opened.
        if (category.type.equals("n")){
            i.setClass(v.getContext(), WebInfo.class);
            i.putExtra("Category", category);
        }
        else if (category.type.equals("f")){
            // The billing URL replaces the category's own url before the category is passed on,
            // and the image key travels as the "action" extra.
            category.url = api.billingtURL();
            i.setClass(v.getContext(), WebContainer.class);
            i.putExtra("Category", category);
            i.putExtra("secureConn", true);
            i.putExtra("action", category.image);
        }

        else{
            // OLD MENU OPTIONS
            if (category.image.equals("avisos")){
                // The avisos, dircol and guiadisp screens get only the title, with no Category
                // extra.
                i.setClass(v.getContext(), AlertListHTML.class);
            }
            else if (category.image.equals("dircol")){
                i.setClass(v.getContext(), SearchCol.class);
            }
            else if (category.image.equals("guiadisp")){
                i.setClass(v.getContext(), DispensationGuide.class);
            }
            else if (category.image.equals("actscols")){
                i.setClass(v.getContext(), WebContainer.class);
                // For actscols, api.activitiesURL replaces the category's url before it is passed
                // on.
                category.url = api.activitiesURL();
                i.putExtra("Category", category);
            }

            // HANDLE MENU FROM API
            else if (category.image.equals("registration")){
                i.setClass(v.getContext(), UserCourses.class);
                i.putExtra("Category", category);
            }
            else if (category.image.equals("daily_acts")){
                i.setClass(v.getContext(), DailyActs.class);
                i.putExtra("Category", category);
            }
            else if (category.image.equals("appointments")){
                i.setClass(v.getContext(), Appointments.class);
                i.putExtra("Category", category);
            }
        }

        if (i.getComponent() != null) startActivity(i);
    }

    /**
     * Request code 1 reloads the categories when the result carries an "update" extra. Request
     * code 2 swaps the profile picture in the side menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Update alerts
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("update") != null) {
                // Rebuilding the list also re-reads the unread count for the new adapter.
                setListData();
            }
        }
        // Update picture
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // getChildAt takes a visible index, so the first visible position is subtracted from
            // row 0, the profile row. The result is null when that row is scrolled off screen.
            int posToUpdate = 0;
            View toUpdate = options.getChildAt(posToUpdate - options.getFirstVisiblePosition());

            if (toUpdate == null){
                return;
            }

            // The new picture path comes from the "imagePath" extra; nothing changes if the row
            // has no avatar view or the extra is missing.
            ImageView avatar = (ImageView) toUpdate.findViewById(R.id.profilePic);
            String path      = data.getStringExtra("imagePath");

            if (avatar != null && path != null) {
                avatar.setImageURI(Uri.parse(path));
            }
        }
    }

    /**
     * Refresh alert badge
     */
    private void setBadge(){
        // The count is re-read from the database on each call, so it picks up rows
        // FirebaseReceiverService has stored.
        adaptor.setUnreads(data.getUnreadedAlerts());
        adaptor.notifyDataSetChanged();
    }

    /*
    Get screen size in inches
     */
    private int screenSize(){
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give inches per side. For example, 1080 by 1920 at
            // 420 dpi gives 2.57 and 4.57, and the square root of 6.61 + 20.90 is about 5.24,
            // truncated to 5. Any failure yields 0.
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            return  (int) Math.sqrt(x+y);
        }
        catch(Throwable t) {
            return 0;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);

        if (killActivity){
            closeSession();
        }
    }

    /**
     * Also runs right after onCreate. Because onCreate removed "dateSplash", that first pass only
     * stores the time, and the splash from onCreate is not shown a second time.
     */
    protected void onResume() {
        super.onResume();
        setBadge();

        Date currentDate = new Date();
        long currentDatems = currentDate.getTime();
        long lastDateSplash = profile.getLong("dateSplash", 0);
        // elapsed time in seconds since the splash was last shown
        long elapsedTime = (currentDatems - lastDateSplash) / 1000;
        // is not activated or is available again
        if (lastDateSplash == 0 || elapsedTime > splashDefaultRepeatTime || elapsedTime < 0){
            SharedPreferences.Editor editor = profile.edit();
            editor.putLong("dateSplash", currentDatems);
            editor.commit();
            // The store above also handles the first run and a negative elapsed time, as after the
            // clock is set back. The splash itself needs a previous time and more than 43200 s,
            // for example 46800 s after a thirteen-hour gap.
            if (lastDateSplash != 0 && elapsedTime > splashDefaultRepeatTime) {
                createSplashDialog();
            }
        }

    }

    void showSplashIfNeeded(){
        // GetSplashInfo caches these three values when a splash is revoked. Cached text or button,
        // or a decodable stored image, shows the splash from the cache with revoked 1 and timeout
        // 0, with no network call.
        String splashRevokedText = profile.getString("splashRevokedText", null);
        String splashRevokedBtn  = profile.getString("splashRevokedBtn", null);
        String splashRevokedUrl  = profile.getString("splashRevokedUrl", null);
        Bitmap bitmap = null;
        File file = ImageStorage.getImage("/" + fileSplashName + ".jpg", this);
        if (ImageStorage.checkifImageExists(fileSplashName, this)) {
            String imagePath = file.getAbsolutePath();
            if (imagePath != null) {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
        }
        // The server is asked only when no text, no button and no stored image are available; a
        // cached url alone does not count.
        if (splashRevokedText == null && splashRevokedBtn == null && bitmap == null) {
            new GetSplashInfo().execute();
        } else {
            showSplash(0, 1, splashRevokedText, "", splashRevokedBtn, bitmap, splashRevokedUrl);
        }
    }

    public class GetSplashInfo extends AsyncTask<Void, Void, Response> {
        @Override
        protected Response doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute then handles the result on the main thread.
            return api.getSplashInfo();
        }

        @Override
        protected void onPostExecute(Response response) {
            // Two checks apply: the Response itself, then its JSON "success" field equal to 1.
            if (response.success()) {

                try {
                    JSONObject object = new JSONObject(response.toString());
                    int success = object.getInt("success");
                    if (success == 1) {
                        JSONObject json = object.getJSONObject("data");
                        // getInt and getString throw JSONException when a key is missing, which
                        // ends the handler with no splash shown.
                        int timeout = json.getInt("timeout");
                        int revoked = json.getInt("revoked");
                        String text = json.getString("text");
                        String image = json.getString("image");
                        String button = json.getString("btn");
                        String url = json.getString("url");
                        SharedPreferences.Editor editor = profile.edit();
                        // A revoked splash has its text, button and url cached for
                        // showSplashIfNeeded. Otherwise the cache and the stored image are
                        // cleared, so the next call fetches again.
                        if (revoked > 0){
                            editor.putString("splashRevokedText", text);
                            editor.putString("splashRevokedBtn", button);
                            editor.putString("splashRevokedUrl", url);
                            editor.commit();
                        } else {
                            editor.remove("splashRevokedText");
                            editor.remove("splashRevokedBtn");
                            editor.remove("splashRevokedUrl");
                            editor.commit();
                            ImageStorage.remove(fileSplashName, api.getContext());
                        }
                        // Shown with no bitmap, so any image comes from the image URL.
                        showSplash(timeout, revoked, text, image, button, null, url);
                    }
                } catch (JSONException e) {
                    return;
                }
            }
        }
    }

    /**
     * Builds a full-screen dialog from text and an image URL or bitmap, treating empty strings as
     * absent. The button string becomes the subtitle label. Clicks call goToMartket when the
     * splash is revoked or has a URL.
     */
    private void showSplash(int timeout, int revoked, String text, String image, String button, Bitmap bitmap, String url) {
        boolean splashHasImage = false;
        boolean splashHasText = false;
        boolean splashHasSubtitle = false;
        boolean splashHasUrl = false;

        if (image != null && !image.equals("")) {
            splashHasImage = true;
        }

        if (text != null && !text.equals("")) {
            splashHasText = true;
        }

        if (button != null && !button.equals("")) {
            splashHasSubtitle = true;
        }

        if (url != null && !url.equals("")) {
            splashHasUrl = true;
        }

        // Nothing to show
        if (!splashHasImage && !splashHasText && bitmap == null){
            return;
        }

        final Dialog dialog = new Dialog(this);
        final ProgressBar loading;
        final ImageView splashImage;

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //We have to remove the title from the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Past the early return, no image and no bitmap imply that text is present. The text
        // layout is therefore used exactly when there is text, and the image layout otherwise.
        if (splashHasText || (!splashHasImage && bitmap == null)) {
            dialog.setContentView(R.layout.splash_text);
        } else {
            dialog.setContentView(R.layout.splash_image);
        }

        loading = (ProgressBar) dialog.findViewById(R.id.splashLoader);
        splashImage = (ImageView) dialog.findViewById(R.id.splashImage);

        // A bitmap is shown at once. Otherwise the image URL goes on the tag of the view passed to
        // DownloadImageSplashV2.
        if (bitmap != null) {
            splashImage.setImageBitmap(bitmap);
        } else {
            splashImage.setTag(image);
        }
        if (splashHasText) {
            TextView title = dialog.findViewById(R.id.iwTitle);
            LinearLayout updateButton = (LinearLayout) dialog.findViewById(R.id.updateButton);
            title.setText(text);
            // Without button text the update button is hidden. With it, the button gets a click
            // handler only when the splash is revoked or has a URL.
            if (splashHasSubtitle){
                TextView subtitle = dialog.findViewById(R.id.iwSubtitle);
                subtitle.setText(button);
                if (revoked > 0 || splashHasUrl) {
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goToMartket(url);
                        }
                    });
                }
            } else {
                updateButton.setVisibility(View.GONE);
            }
        }

        // The image itself follows the same click rule as the button.
        if (revoked > 0 || splashHasUrl) {
            splashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   goToMartket(url);
                }
            });
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        //we don't want this dialog to be cancelable
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //this is the filter
                    return true;
                }
                return false;
            }
        });

        // The full-screen size is applied here, after the layout was chosen and the key filter
        // set.
        dialog.getWindow().setAttributes(layoutParams);
        // The downloader receives the timeout, whether an image URL exists, the revoked flag and
        // any cached bitmap.
        DownloadImageSplashV2 downloader = new DownloadImageSplashV2(loading, dialog, timeout, splashHasImage, revoked, bitmap);
        downloader.execute(splashImage);

    }

    private void goToMartket(String splashRevokedUrl) {
        // A splash URL takes priority. Without one, the app's store page opens through the market
        // scheme, falling back to the web store page when no app handles that scheme.
        if (splashRevokedUrl != null && !splashRevokedUrl.equals("")) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(splashRevokedUrl));
            startActivity(goToMarket);
        } else {
            String appPackageName = getApplicationContext().getPackageName();
            try {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            } catch (ActivityNotFoundException anfe) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    private COFBBroadcastReceiver receiver; //<--- our custom class for receiving the messages.
    /**
     * Receives "net.beldelix.bbs.UpdateView", which FirebaseReceiverService sends after storing a
     * message.
     */
    private class COFBBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // setBadge re-reads the unread count that FirebaseReceiverService stored before
            // broadcasting.
            setBadge();
        }
    }
}
