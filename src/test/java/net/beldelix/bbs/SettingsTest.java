/*
 * Exercises the profile Settings screen: the member rows it lists, the card button that starts
 * PdfViewer, picking a picture from the gallery or the camera and sending it to the backend,
 * closing the session, and the result it returns to Home. Each test opens Settings through a
 * helper that waits for the screen's picture task to finish. It then drives the picker dialog and
 * delivers activity results, polling for bitmaps or toasts that appear later. A content provider
 * registered under the MediaStore authority lets one test check the returned path when the store
 * accepts no insert.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lib.DataSQL;

/**
 * A 1200dp tall screen gives the ListView room to create all seven row views that the tests count
 * with getChildCount.
 */
@Config(qualifiers = "h1200dp")
public class SettingsTest extends AppTestBase {

    @After
    public void splashesClosed() throws Exception {
        // Runs after every test and waits until no dialog that ShadowDialog recorded is still
        // showing.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Settings as the drawer opens it, its own picture fetch done. */
    private Settings open(Intent intent) throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        waitUntil(() -> settings.uploadingPicture.getStatus() == AsyncTask.Status.FINISHED);
        return settings;
    }

    /** Taps the picture, then the dialog's camera or gallery row: the picker the screen starts. */
    private Intent pick(Settings settings, int row) {
        settings.findViewById(R.id.profilePic).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The request code shows which result handler the screen will use: TAKE_PICTURE for the
        // camera row, SELECT_PICTURE for any other row.
        assertEquals(row == R.id.cameraSelect ? Settings.TAKE_PICTURE : Settings.SELECT_PICTURE, started.requestCode);
        return started.intent;
    }

    private static File copy(String from, File to) throws Exception {
        // mkdirs runs first because Files.copy fails when the parent folder is missing;
        // REPLACE_EXISTING lets a later copy overwrite an earlier file at the same path.
        to.getParentFile().mkdirs();
        Files.copy(Paths.get(from), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    @Test
    public void profileShowsMemberAndCardAndSendsGalleryPictureBackToHome() throws Exception {
        loggedIn(UID, "ca");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Drawer row 9 opens Settings; its intent is kept so the result can later be handed back
        // to Home under the same request.
        Intent open = drawerRow(home, 9);
        Settings settings = open(open);
        ListView list = settings.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 7);
        // Entries 0 and 4 are null and skipped, so only rows 1 to 3 and row 5 are compared: name,
        // surnames, number and a timestamp.
        String[] shown = {null, "Anna", "Puig Soler", "12345", null, "2026-12-16 09:30:00"};
        for (int i = 1; i < shown.length; i++)
            if (shown[i] != null) assertEquals(shown[i], HomeTest.text(list.getChildAt(i), R.id.desc));
        settings.findViewById(R.id.rightTx).performClick();
        Intent card = shadowOf(settings).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), card.getComponent().getClassName());
        assertEquals("user_card", card.getStringExtra("type"));

        Intent gallery = pick(settings, R.id.gallerySelect);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File png = copy("stubs/backend/data/img/splash.png", new File(context.getCacheDir(), "picked.png"));
        // The gallery's answer is a file URI to the PNG copied into the cache directory.
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView pic = settings.findViewById(R.id.profilePic);
        // Both calls are evaluated again on each poll, and a null bitmap ends the check before
        // getWidth runs.
        waitUntil(() -> HomeTest.bitmap(pic) != null && HomeTest.bitmap(pic).getWidth() == 512); // 120 x 120 scaled
        // The backend must receive the picked file's exact bytes, not the scaled bitmap.
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), backend.picture(UID)));
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Home receives Settings' result under the original drawer request, after which its side
        // menu avatar shows the new 512-wide picture.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        ImageView avatar = ((ListView) home.findViewById(R.id.menuSide)).getChildAt(0).findViewById(R.id.profilePic);
        assertEquals(512, HomeTest.bitmap(avatar).getWidth());
    }

    @Test
    public void cameraPictureIsUploadedAfterARefusedOne() throws Exception {
        loggedIn(UID, "ca");
        Settings settings = open(new Intent(context, Settings.class));
        Intent camera = pick(settings, R.id.cameraSelect);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its shot to the file the screen named: first one that is no image
        copy("stubs/backend/data/docs/material.txt", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The text file fails as an image, so the screen shows this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No s'ha rebut cap imatge"));
        ImageView pic = settings.findViewById(R.id.profilePic);
        // After the rejected file the picture must not have become a 512-wide bitmap.
        assertFalse(HomeTest.bitmap(pic) != null && HomeTest.bitmap(pic).getWidth() == 512);
        // The second capture is a fresh request, and its EXTRA_OUTPUT path is read again instead
        // of reusing the first one.
        camera = pick(settings, R.id.cameraSelect);
        File shot = copy("stubs/backend/data/img/news2.png", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> HomeTest.bitmap(pic) != null && HomeTest.bitmap(pic).getWidth() == 512);
        assertTrue(Arrays.equals(Files.readAllBytes(shot.toPath()), backend.picture(UID)));
        settings.onBackPressed();
        // Here imagePath is a content: URI, whereas with RefusingMediaStore the picked file's own
        // URI comes back.
        assertTrue(shadowOf(settings).getResultIntent().getStringExtra("imagePath").startsWith("content:"));
    }

    @Test
    public void closeSessionClearsProfileAndNoticesAndEndsAtLogin() throws Exception {
        loggedIn(UID, "ca");
        Settings unchanged = open(new Intent(context, Settings.class));
        unchanged.onBackPressed();
        // Backing out with no new picture reports RESULT_CANCELED, so Home has nothing to update.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode()); // no new picture
        // A stored notification lets the test prove that closing the session empties the
        // notifications table.
        new DataSQL(context, null, 1).addNotification(92, "Avís", "Text", null, 0, "all");
        Settings settings = open(new Intent(context, Settings.class));
        ListView list = settings.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 7);
        // Row 6, the last of the seven, closes the session: uid is removed while lang survives.
        shadowOf(list).performItemClick(6);
        assertNull(profile().getString("uid", null));
        assertEquals("ca", profile().getString("lang", null));
        assertEquals(0, new DataSQL(context, null, 1).getNotifications().length);
        // The intent Settings started is built as a Settings screen; with no uid stored, that
        // screen in turn starts Login.
        Settings restarted = Robolectric.buildActivity(Settings.class, nextStarted(settings)).setup().get();
        assertEquals(Login.class.getName(), nextStarted(restarted).getComponent().getClassName());
    }

    /** A media store that takes no new pictures, as on a phone that refused the storage permission. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pictureIsShownAndReturnedEvenWhenTheMediaStoreRefusesItsCopy() throws Exception {
        loggedIn(UID, "ca");
        // Registering under MediaStore.AUTHORITY sends the screen's media store calls to
        // RefusingMediaStore during this test.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        Settings settings = open(new Intent(context, Settings.class));
        Intent gallery = pick(settings, R.id.gallerySelect);
        File png = copy("stubs/backend/data/img/splash.png", new File(context.getCacheDir(), "picked.png"));
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView pic = settings.findViewById(R.id.profilePic);
        waitUntil(() -> HomeTest.bitmap(pic) != null && HomeTest.bitmap(pic).getWidth() == 512);
        settings.onBackPressed();
        // With no media store URI, the result carries the picked file's own URI as imagePath.
        assertEquals(Uri.fromFile(png).toString(), shadowOf(settings).getResultIntent().getStringExtra("imagePath"));
    }
}
