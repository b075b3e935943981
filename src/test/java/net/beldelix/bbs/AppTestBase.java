package net.beldelix.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import backend.Backend;
import host.AndroidKeyStoreStandIn;
import lib.DataSQL;
import lib.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's side of every job test: the backend stand-in, a clean process (the app keeps its
 * preferences, database handles and hourly sync in static fields, which outlive one Robolectric test), a
 * connected Wi-Fi network and the device keystore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String UID = "1001", USER = "anna.puig", PASS = "Farmacia2026";
    protected Backend backend;
    protected Context context;

    private static final Class<?>[] HOLDERS = { Splash.class, AppCompatActivityWithToolbar.class, Navigator.class,
            AlertListHTML.class, AlertsList.class, AlertDetail.class, Actions.class, Settings.class, SearchCol.class,
            AboutUs.class, DispensationGuide.class, ColActivities.class, Others.class, Login.class, ChangeLanguage.class,
            FirebaseReceiverService.class, lib.CustomAdapter.class, Utils.class };

    @Before
    public void setUpHost() throws Exception {
        backend = Backend.startDefault();
        for (Class<?> c : HOLDERS)
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType() == DataSQL.class || f.getType() == SharedPreferences.class
                        || f.getType() == ProgressDialog.class || f.getType() == ScheduledExecutorService.class)) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof ScheduledExecutorService) ((ScheduledExecutorService) f.get(null)).shutdownNow();
                    f.set(null, null);
                }
        FirebaseApp.clearInstancesForTest();
        // FileProvider keeps the roots of the first test's data folder in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        setOnline(true);
    }

    /** Wi-Fi connected (online) or no network at all (offline). */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, online,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).clearAllNetworks();
        if (online) shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
        // Robolectric's default mobile network has no type name, which a phone always gives
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            if (ni.getTypeName() == null) ReflectionHelpers.setField(ni, "mTypeName", "MOBILE");
    }

    protected SharedPreferences profile() {
        return context.getSharedPreferences("Profile", Context.MODE_PRIVATE);
    }

    /** A stored session of the member uid, as a login leaves it. */
    protected void loggedIn(String uid, String lang) {
        String ts = Utils.timeStamp();
        profile().edit().putString("uid", uid).putString("name", "Anna").putString("surname", "Puig Soler")
                .putString("ncol", "12345").putString("isTitular", "1").putString("userTypes", "col")
                .putString("lastLogin", "2026-12-16 09:30:00").putString("timestamp", ts)
                .putString("signature", Utils.SHA1(uid + ts + Utils.PRIVATE_KEY)).putString("lang", lang).commit();
    }

    /** Runs the main looper until cond holds (background tasks post their results there). */
    protected static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Clicks a row of Home's side drawer, once drawn, and gives the Intent it started for a result. */
    protected Intent drawerRow(Home home, int row) throws InterruptedException {
        ListView menu = home.findViewById(R.id.menuSide);
        waitUntil(() -> menu.getChildCount() > row);
        shadowOf(menu).performItemClick(row);
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /** The next activity the given one started, waiting for it. */
    protected Intent nextStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }
}
