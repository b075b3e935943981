/*
 * Base activity that holds the shared side-drawer menu. onCreate sets up the process-wide profile
 * preferences and DataSQL store, plus a User, an API and an analytics instance for each activity.
 * Subclasses then call initMenu once their layout holds the drawer, toolbar and menuSide list.
 * initMenu wires the toolbar button to open the drawer and calls updateMenu to fill the list. A
 * tap on a clickable row hands its segue string to nextPageHomeCategory, which chooses the target
 * activity, its Category extra or an email chooser. closeSession removes stored profile keys and
 * notifications, and onStop cancels any profile task held by the options adapter.
 */
package net.beldelix.bbs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import lib.API;
import lib.CustomAdapterOptions;
import lib.DataSQL;
import lib.GetProfileTask;
import lib.User;
import lib.Utils;

import objects.Category;
import objects.HomeCategory;

public class AppCompatActivityWithToolbar extends AppCompatActivity {
    protected Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    protected DrawerLayout drawerLayout;
    protected ListView options;
    protected User user;
    protected API api;
    protected NavigationView navigationView;
    /**
     * These are static, so the first activity created in the process sets profile and data and
     * later activities reuse them; the null checks in onCreate depend on this.
     */
    protected static SharedPreferences profile;
    protected static DataSQL data;
    /**
     * Page codes passed as a field of the Category objects built in nextPageHomeCategory for the
     * info, contact, QR and visit-card pages.
     */
    private static int CONTACT_REMOTE_PAGE=1000;
    private static int INFO_REMOTE_PAGE=1001;
    public static int QR_PAGE=2000;
    public static int VISIT_CARD_PAGE=2001;
    CustomAdapterOptions adapterOptions;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (profile==null) {
            profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);
        }
        if (data==null) {
            // Built only once per process, with whichever activity runs first as its context.
            data=new DataSQL(AppCompatActivityWithToolbar.this,null,1);
        }
        user=new User(this);
        api=new API(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    /**
     * Must run after setContentView, because it looks up drawer_layout, navigation_view and
     * toolbar, and through updateMenu the menuSide list. If any of these is absent, findViewById
     * returns null and the listener calls below fail.
     */
    protected void initMenu() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull makes a missing action bar fail at once with a NullPointerException
        // instead of being silently skipped.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_menu);
        Objects.requireNonNull(getSupportActionBar()).setHomeActionContentDescription(R.string.menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Menu");
                mFirebaseAnalytics.logEvent("Menu", bundle);
                view.setContentDescription(getString(R.string.menu));
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Moves focus and selection to the first row so keyboard and screen-reader users
                // start at the top. options is only set by updateMenu, which runs at the end of
                // initMenu.
                options.requestFocus();
                options.setSelection(0);
                drawerLayout.announceForAccessibility(getText(R.string.menu));
                mFirebaseAnalytics.setCurrentScreen(AppCompatActivityWithToolbar.this, "Menú Lateral", null);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Filling the list comes last, after the toolbar and drawer listeners are in place.
        updateMenu();
    }
    protected void updateMenu() {
        // Rows with idc -1 act as section headers, and the click listener ignores them, so only
        // rows with idc 1, 2 or 3 navigate. Each clickable row's segue string selects a branch in
        // nextPageHomeCategory.
        final HomeCategory[] itemsMenu={
                new HomeCategory(-1, R.string.information2, 0,0,0,"settings_segue"),
                new HomeCategory(-1,R.string.information2, 0,0,0,""),
                new HomeCategory(1,R.string.information, 0,R.drawable.avis_legal,0,"info_segue"),
                new HomeCategory(2,R.string.suggestion, 0,R.drawable.mail,0,"contact_segue"),
                new HomeCategory(2,R.string.contact, 0,R.drawable.contacte,0,"cofb_segue"),
                new HomeCategory(-1,R.string.configuration, 0,0,0,""),
                new HomeCategory(3,R.string.language, 0,R.drawable.idioma,0,"language_segue"),
                new HomeCategory(3,R.string.admin_menu, 0,R.drawable.settings,0,"others_segue"),
                new HomeCategory(-1,R.string.application, 0,0,0,""),
                new HomeCategory(3,R.string.settings, 0,R.drawable.usuari,0,"settings_segue"),
                new HomeCategory(3,R.string.qrAccess, 0, R.drawable.acces_qr,0,"qr_segue"),
                new HomeCategory(3,R.string.visitCard, 0, R.drawable.targeta_visita,0,"visit_card_segue")
        };
        options = findViewById(R.id.menuSide);
        options.setDivider(null);
        options.setDividerHeight(0);
        // Kept in a field because clearLoaderTasks reads the profile task from this adapter.
        adapterOptions = new CustomAdapterOptions(this,R.layout.options_row,itemsMenu);

        options.setAdapter(adapterOptions);
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps straight into itemsMenu because the adapter was built from
                // this same array in the same order. For example, tapping position 3 gives the
                // suggestion row with segue contact_segue.
                HomeCategory hc=itemsMenu[i];
                if (hc.idc!=-1) {
                    String segue=hc.segue;
                    nextPageHomeCategory(view,segue);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Menu-Lateral");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clic");
                    bundle.putString("content",getString(hc.name));
                    mFirebaseAnalytics.logEvent("Menu_Lateral", bundle);
                    // The drawer closes only after a clickable row has been handled; tapping a
                    // header row leaves it open.
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * next means the shared intent is started at the end, and finish means this activity closes
     * first. Branches that launch on their own (settings, contact email, others) set next to false
     * so nothing is started twice. An unrecognised segue also sets next to false, so it does
     * nothing.
     */
    protected void nextPageHomeCategory(View v,String segue) {
        boolean next=true;
        boolean finish=false;
        Intent intent=new Intent();

        if (segue.equals("settings_segue")) {
            intent.setClass(v.getContext(), Settings.class);
            // Request code 2 tells a Settings result apart from an Others result, which uses 1.
            startActivityForResult(intent,2);
            next=false;
        } else if (segue.equals("info_segue")) {
            intent.setClass(v.getContext(), WebInfo.class);
            intent.putExtra("Category", new Category(1,getString(R.string.information),null,INFO_REMOTE_PAGE,0,null,null,0));
        } else if (segue.equals("contact_segue")) {
            // Builds an HTML footer with the SDK level, device name, brand and product.
            // Html.fromHtml then flattens it, so the mail body carries these details as plain text
            // without tags.
            String content="";
            content+="<br/><br/>-----------------------------------------<br/>";
            content+="<b>"+getText(R.string.android_version)+" "+Build.VERSION.SDK_INT+"</b><br/>";
            content+=getText(R.string.system_name)+" <b>"+Build.DEVICE+"</b><br/>";
            content+=getText(R.string.model)+" <b>"+Build.BRAND+" "+Build.PRODUCT+"</b><br/>";
            content+="-----------------------------------------<br/>";

            // FROM_HTML_MODE_LEGACY turns each br tag into a line break in the resulting text.
            Spanned cSpan=Html.fromHtml(content,Html.FROM_HTML_MODE_LEGACY);
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.mail_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, cSpan.toString());
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
            next=false;
        } else if (segue.equals("language_segue")) {
            intent.setClass(v.getContext(), ChangeLanguage.class);
            intent.putExtra("activityName","Home");
            // The only branch that sets finish, so the current screen closes before ChangeLanguage
            // opens.
            finish=true;
        } else if (segue.equals("cofb_segue")) {
            intent.setClass(v.getContext(), WebContainer.class);
            // The title is looked up for the language returned by user.getLang(), not the device
            // locale. The page URL comes from API.
            intent.putExtra("Category", new Category(1,Utils.getStringByLocale(this,R.string.contact,user.getLang()),null,CONTACT_REMOTE_PAGE,0,null,null,0,api.contactURL()));
        } else if (segue.equals("logout_segue")) {
            closeSession();
            intent.setClass(v.getContext(), Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        } else if (segue.equals("others_segue")) {
            intent.setClass(v.getContext(), Others.class);
            startActivityForResult(intent,1);
            next=false;
        } else if (segue.equals("qr_segue")) {
            intent.setClass(v.getContext(), WebContainer.class);
            intent.putExtra("Category", new Category(1,Utils.getStringByLocale(this,R.string.qrAccess,user.getLang()),null,QR_PAGE,0,null,null,0,api.userProfileURL()));
        }  else if (segue.equals("visit_card_segue")) {
            intent.setClass(v.getContext(), WebContainer.class);
            intent.putExtra("Category", new Category(1,Utils.getStringByLocale(this,R.string.visitCard,user.getLang()),null,VISIT_CARD_PAGE,0,null,null,0,api.userVisitCardURL()));
        } else {
            next=false;
        }

        // finish only takes effect when the shared intent is also started. For example,
        // language_segue leaves both next and finish true, so this activity finishes and then
        // ChangeLanguage starts.
        if (finish && next) finish();
        if (next) startActivity(intent);
    }
    /**
     * Requires updateMenu to have run already, since adapterOptions is set only there.
     */
    protected  void clearLoaderTasks() {

        GetProfileTask profileTask=adapterOptions.getProfileTask();
        if (profileTask!=null) profileTask.cancel(true);
    }

    /**
     * Logs out in this order: unregister push messaging, log the event, cancel loader tasks,
     * remove the stored profile keys, then delete notifications from DataSQL.
     */
    protected void closeSession() {
        // Any exception from the push unregistration is swallowed, so logout carries on.
        try {
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
            unregIntent.putExtra("app",
                    PendingIntent.getBroadcast(this, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            startService(unregIntent);
        } catch(Exception e) {

        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Tancar-Sessio");
        mFirebaseAnalytics.logEvent("Tancar_Sessio", bundle);
        clearLoaderTasks();
        SharedPreferences.Editor editor = profile.edit();
        editor.remove("name");
        editor.remove("uid");
        editor.remove("surname");
        editor.remove("signature");
        editor.remove("timestamp");
        editor.remove("isTitular");
        // commit writes synchronously, so the keys are gone before this method returns.
        editor.commit();
        data.delNotifications();
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is already closed does it fall
        // through to the default back action.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the profile task whenever the activity leaves the screen.
        clearLoaderTasks();
    }
}
