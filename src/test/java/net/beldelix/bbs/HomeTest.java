/*
 * Exercises Home against the stub backend after a session and category sync like the one Login
 * does. The tests cover the category list with its icons, clicks and unread badge; the session
 * ending on destroy only with killActivity; the remote splash dialog and its timing; and the side
 * drawer with its member header and entries. Much of Home's data arrives on background threads, so
 * the tests poll with waitUntil instead of asserting at once. The h1200dp qualifier gives a tall
 * screen so every row is laid out as a child of its list.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import lib.API;
import lib.DataSQL;
import lib.Utils;
import objects.Category;

@Config(qualifiers = "h1200dp")
public class HomeTest extends AppTestBase {

    /** A login's session and category sync (as Login does), then Home opened as Login opens it. */
    private ActivityController<Home> home(boolean kill, int activate) throws Exception {
        loggedIn(UID, "ca");
        Utils.synchroCategories(Utils.generateDeviceId(context), UID, context);
        // With activate 0 the synced categories stay as the backend sent them; a positive id sets
        // that category's status to 1 and also adds entry 11.
        if (activate > 0) {
            DataSQL db = new DataSQL(context, null, 1);
            db.changeCategoryStatus(activate, 1);
            // and a menu entry of a kind this version doesn't know
            db.updateCategory(11, "Novetat", "Novedad", "novetat", 0, 10, 1, "Un servei nou", "Un servicio nuevo", "m");
        }
        // killActivity is the extra that decides whether destroying Home ends the session, and
        // setup() runs create, start and resume before returning the controller.
        return Robolectric.buildActivity(Home.class, new Intent(context, Home.class).putExtra("killActivity", kill)).setup();
    }

    /** The remote splash threads close their dialogs late; let them, so nothing reaches the next test. */
    @After
    public void splashesClosed() throws Exception {
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    static Bitmap bitmap(ImageView v) {
        // Gives null for any other drawable or for none, so callers can poll until an icon has
        // been set.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** Pictures shown through an Uri keep only their size on this host. */
    static boolean sameSize(Bitmap shown, Bitmap served) {
        // A null shown bitmap means nothing has loaded yet, so the check fails and waitUntil tries
        // again.
        return shown != null && shown.getWidth() == served.getWidth() && shown.getHeight() == served.getHeight();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsSyncedCategoriesWithIconsBadgeAndOpensEach() throws Exception {
        Home home = home(false, 9).get();
        ListView list = home.findViewById(R.id.listOptions);
        // These are icon file stems in row order: each row's icon must equal the stub backend's
        // "<stem>2.png", and the screens array pairs each row with the activity it opens.
        String[] images = {"avisos", "news", "formacio", "factures", "dircol", "guiadisp", "actscols", "registration", "daily_acts", "appointments"};
        Class<?>[] screens = {AlertListHTML.class, WebInfo.class, WebInfo.class, WebContainer.class, SearchCol.class,
                DispensationGuide.class, WebContainer.class, UserCourses.class, DailyActs.class, Appointments.class};
        // Waits until the list has more children than categories, so the last category row exists,
        // and until that row's icon bitmap is set.
        waitUntil(() -> list.getChildCount() > images.length && bitmap((ImageView) list.getChildAt(images.length - 1).findViewById(R.id.iconCategory)) != null);
        assertEquals(images.length + 2, list.getCount()); // the unknown entry and the footer
        assertEquals("Notícies", text(list.getChildAt(1), R.id.name));
        assertEquals("Actualitat del Col·legi", text(list.getChildAt(1), R.id.descriptionCategory));
        assertEquals("Cita prèvia", text(list.getChildAt(9), R.id.name));
        for (int i = 0; i < images.length; i++) {
            View row = list.getChildAt(i);
            assertTrue(images[i], bitmap((ImageView) row.findViewById(R.id.iconCategory))
                    .sameAs(BitmapFactory.decodeFile("stubs/backend/data/img/" + images[i] + "2.png")));
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(text(row, R.id.name), next.getStringExtra("pageTitle"));
            Category c = next.getParcelableExtra("Category");
            // Rows that pass a Category carry idc equal to position plus 1, so ids run 1 to 10 in
            // list order; screens opened without one skip the check.
            if (c != null) assertEquals(i + 1, c.idc);
            // Rows 3 and 6 open WebContainer with the URLs from API's billing and activities
            // builders.
            if (i == 3) assertEquals(new API(context).billingtURL(), c.url);
            if (i == 6) assertEquals(new API(context).activitiesURL(), c.url);
        }
        shadowOf(list).performItemClick(images.length); // the unknown entry opens nothing
        assertNull(shadowOf(home).getNextStartedActivity());
        // the unread badge of the notices row follows the UpdateView broadcast
        View badge = list.getChildAt(0).findViewById(R.id.badgetl);
        // With no unread notice the badge is hidden. Adding one with read flag 0 and sending the
        // UpdateView broadcast makes the row show 1.
        assertEquals(View.GONE, badge.getVisibility());
        new DataSQL(context, null, 1).addNotification(90, "Avís", "Text", null, 0, "all");
        context.sendBroadcast(new Intent("net.beldelix.bbs.UpdateView"));
        waitUntil(() -> text(list.getChildAt(0), R.id.badgetl).equals("1"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.badgetl).getVisibility());
    }

    @Test
    public void destroyingHomeClosesTheSessionOnlyWithKillActivity() throws Exception {
        ActivityController<Home> kept = home(false, 0);
        // Without killActivity the uid survives Home's destruction.
        kept.pause().stop().destroy();
        assertEquals(UID, profile().getString("uid", null));
        ActivityController<Home> killed = home(true, 0);
        // An unread notice is added first so the asserts below show that ending the session also
        // empties the notifications table, while the language setting stays.
        new DataSQL(context, null, 1).addNotification(91, "Avís", "Text", null, 0, "all");
        killed.pause().stop().destroy();
        assertNull(profile().getString("uid", null));
        assertEquals("ca", profile().getString("lang", null));
        assertEquals(0, new DataSQL(context, null, 1).getNotifications().length);
    }

    @Test
    public void remoteSplashShowsServedImageForTheServedDelay() throws Exception {
        // start is taken before setup so end - start covers the whole splash, while shown marks
        // the moment the image became visible.
        long start = System.currentTimeMillis();
        home(false, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        ImageView image = splash.findViewById(R.id.splashImage);
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
        long shown = System.currentTimeMillis();
        assertTrue(splash.isShowing());
        assertTrue(bitmap(image).sameAs(BitmapFactory.decodeFile("stubs/backend/data/img/splash.png")));
        assertEquals(View.GONE, splash.findViewById(R.id.splashLoader).getVisibility());
        waitUntil(() -> !splash.isShowing());
        // Polling adds some delay, so the bounds are loose: at least 3000 ms overall, and under
        // 3800 ms from the moment the image appeared.
        long end = System.currentTimeMillis();
        // X-Powered-By gives 3 s (the default is 4 s)
        assertTrue(end - start >= 3000 && end - shown < 3800);
    }

    /** Runs the drawer's slide as the display's frames would (Robolectric draws no frames). */
    private static void settle(DrawerLayout drawer) {
        // Forty steps of 20 ms advance the clock 800 ms in all, and each computeScroll moves the
        // drawer's scroller to its next position.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerShowsTheMemberOpensEachItemAndBackClosesIt() throws Exception {
        Home home = home(false, 0).get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ListView menu = home.findViewById(R.id.menuSide);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Clicks each ImageButton in the toolbar, which includes the navigation toggle that opens
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        byte[] pic = backend.picture(UID); // the one uploaded last, else the stored one
        // Falls back to the stub's stored picture when nothing was uploaded, and only sizes are
        // compared, as sameSize explains.
        Bitmap served = pic != null ? BitmapFactory.decodeByteArray(pic, 0, pic.length) : BitmapFactory.decodeFile("stubs/backend/data/pics/1001.png");
        // Child 0 is the member header, and more than 11 children means the menu rows are laid
        // out.
        waitUntil(() -> menu.getChildCount() > 11 && sameSize(bitmap((ImageView) menu.getChildAt(0).findViewById(R.id.profilePic)), served));
        assertEquals("Anna Puig Soler", text(menu.getChildAt(0), R.id.userFullname));
        assertEquals("Núm. col·legiat: 12345", text(menu.getChildAt(0), R.id.userNumCol));
        // Positions 0, 1, 5 and 8 start nothing when clicked.
        for (int header : new int[] {0, 1, 5, 8}) shadowOf(menu).performItemClick(header);
        assertNull(shadowOf(home).getNextStartedActivity());
        API api = new API(context);
        // Each item holds a menu position, the screen it opens, and either a request code (started
        // for result) or the Category URL expected from API.
        Object[][] items = {{4, WebContainer.class, api.contactURL()}, {7, Others.class, 1},
                {9, Settings.class, 2}, {10, WebContainer.class, api.userProfileURL()}, {11, WebContainer.class, api.userVisitCardURL()}};
        for (Object[] item : items) {
            shadowOf(menu).performItemClick((Integer) item[0]);
            Intent next = shadowOf(home).peekNextStartedActivityForResult().intent;
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            // Each branch consumes the started intent, either getNextStartedActivityForResult or
            // nextStarted, so every pass leaves the queue empty for the next item.
            if (item[2] instanceof Integer) assertEquals(item[2], shadowOf(home).getNextStartedActivityForResult().requestCode);
            else assertEquals(item[2], ((Category) nextStarted(home).getParcelableExtra("Category")).url);
        }
        shadowOf(menu).performItemClick(2); // information: the remote news page
        WebInfo info = Robolectric.buildActivity(WebInfo.class, nextStarted(home)).setup().get();
        assertTrue(WebScreenTestBase.page(info.findViewById(R.id.pull_refresh_webview)).contains("Horaris i seu"));
        shadowOf(menu).performItemClick(3); // suggestion mail with the device details
        // The started intent is a chooser, and EXTRA_INTENT holds the ACTION_SEND mail itself.
        Intent mail = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Versió d'Android: " + Build.VERSION.SDK_INT));
        // Sending the suggestion closes the drawer, and settle lets that slide finish.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // With the drawer open, back only closes it, and Home keeps running.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        shadowOf(menu).performItemClick(6); // language: ChangeLanguage reopens Home, which closes
        assertEquals("Home", nextStarted(home).getStringExtra("activityName"));
        assertTrue(home.isFinishing());
    }
}
