/*
 * Runs the Login screen against the stub backend. The tests cover a successful mail-form login
 * that syncs notices, categories and areas and starts Home, and rejected logins that keep the
 * screen open. They also cover fingerprint login through FingerPrintAuthHelper on a faked sensor.
 * The fingerprint test chains steps that depend on stored state: a login saves the user, a later
 * Login reads the password back on touch, and Settings deletes it. The last test checks the
 * helper's failure reports when nothing is saved and when the sensor service is gone.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import lib.DataSQL;
import lib.FingerPrintAuthHelper;
import lib.Utils;

public class LoginTest extends AppTestBase {

    private Login typeAndLogin(Login login, String user, String pass) {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.surnameSearch)).setText(pass);
        // The user and surnameSearch fields are what the form sends as user name and password, and
        // the click submits them.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void memberLogsInWithMailFormSyncsDataAndOpensHome() throws Exception {
        // The mail-address form of the user name logs in the same member, whose uid is checked
        // below.
        Login login = typeAndLogin(Robolectric.buildActivity(Login.class).setup().get(), USER + "@example.net", PASS);
        Intent next = nextStarted(login);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("killActivity", false)); // "keep the session open" unticked
        assertTrue(Utils.checkUserInfo(profile()));
        assertEquals(UID, profile().getString("uid", null));
        DataSQL db = new DataSQL(context, null, 1);
        // These counts follow the stub backend's data for this member, synced during the login.
        assertEquals(4, db.getNotifications().length);
        assertEquals(10, db.getCategories("ca", 2).size());
        assertEquals(2, db.getAreas(null, "ca").length);
    }

    @Test
    public void emptyFieldsWrongPasswordAndServerDownShowErrorAndStay() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextInputLayout til = login.findViewById(R.id.input_layout_password);
        String error = context.getString(R.string.errorLogin);
        // Empty fields are refused before any request, so the error is set at once without
        // waiting.
        typeAndLogin(login, "", "");
        assertEquals(error, til.getError().toString());
        for (String pass : new String[] { "", "Farmacia2025" }) {
            // Clearing the error lets waitUntil notice the new one, and the login button being
            // enabled again marks the request as finished.
            til.setError(null);
            typeAndLogin(login, USER, pass);
            waitUntil(() -> til.getError() != null && login.findViewById(R.id.login).isEnabled());
            assertEquals(error, til.getError().toString());
        }
        // With the backend stopped the request fails on connection; the finally block restarts it
        // so later tests find it running.
        backend.stop();
        try {
            til.setError(null);
            typeAndLogin(login, USER, PASS);
            waitUntil(() -> til.getError() != null);
        } finally {
            backend = Backend.startDefault();
        }
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Utils.checkUserInfo(profile()));
    }

    /** A phone with a secure lock screen and one enrolled finger: its sensor. */
    private ShadowFingerprintManager fingerprintReady() {
        Application app = (Application) context;
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return fm;
    }

    /** What a fingerprint read or save answered. */
    static class Answer implements FingerPrintAuthHelper.Callback {
        /**
         * Holds the last failure message; it stays null until onFailure runs.
         */
        String failure;
        @Override public void onSuccess(String username, String password) { }
        @Override public void onFailure(String message) { failure = message; }
        @Override public void onHelp(int helpMsgtId, String helpString) { }
    }

    @Test
    public void fingerprintKeepsPasswordLogsInOnTouchAndSettingsDeletesIt() throws Exception {
        ShadowFingerprintManager fm = fingerprintReady();

        Login login = typeAndLogin(Robolectric.buildActivity(Login.class).setup().get(), USER, PASS);
        // dialog is set once Login shows the prompt, and the simulated touch then completes the
        // save and the move to Home.
        waitUntil(() -> login.dialog != null); // the fingerprint prompt
        fm.authenticationSucceeds();
        assertEquals(Home.class.getName(), nextStarted(login).getComponent().getClassName());
        FingerPrintAuthHelper helper = new FingerPrintAuthHelper(context);
        assertEquals(USER, helper.getUsename());
        String kept = context.getSharedPreferences("FingerPrintAuthHelper", 0).getAll().toString();
        // The stored preferences must contain neither the plain password nor its encodeBytes form.
        assertFalse(kept.contains(PASS) || kept.contains(helper.encodeBytes(PASS.getBytes())));
        // a second save the member never confirms leaves the saved password readable
        assertTrue(helper.init());
        CancellationSignal unconfirmed = new CancellationSignal();
        helper.savePassword(USER, "Altra2027", unconfirmed, new Answer());
        unconfirmed.cancel();

        profile().edit().remove("signature").commit();
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        // A failed read shows the fingerAuthError toast, and the success that follows still fills
        // the password and logs in.
        fm.authenticationFails();
        assertEquals(context.getString(R.string.fingerAuthError), ShadowToast.getTextOfLatestToast());
        fm.authenticationSucceeds();
        assertEquals(PASS, ((EditText) again.findViewById(R.id.surnameSearch)).getText().toString());
        assertEquals(Home.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(Utils.checkUserInfo(profile()));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView rows = settings.findViewById(R.id.list);
        // FINGER_ROW_ID is passed as both position and id to reach Settings' row handler, and the
        // touch that follows confirms the deletion.
        rows.performItemClick(null, Settings.FINGER_ROW_ID, Settings.FINGER_ROW_ID);
        fm.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(helper.getUsename());
        // After deletion the helper has no saved user and the settings list holds 7 rows.
        assertEquals(7, rows.getAdapter().getCount());
    }

    @Test
    public void fingerprintHelperReportsWhatStopsIt() throws Exception {
        fingerprintReady();
        FingerPrintAuthHelper helper = new FingerPrintAuthHelper(context);
        assertTrue(helper.init());
        Answer nothingSaved = new Answer();
        // With nothing saved getPassword fails, and the message starts with the authError text.
        helper.getPassword(new CancellationSignal(), nothingSaved);
        assertTrue(nothingSaved.failure, nothingSaved.failure.startsWith(context.getString(R.string.authError)));

        // a phone without the sensor
        ((ShadowContextImpl) Shadow.extract(((Application) context).getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        FingerPrintAuthHelper noSensor = new FingerPrintAuthHelper(context);
        assertFalse(noSensor.init());
        assertEquals(context.getString(R.string.noFingerPrintRegistered), noSensor.getLastError());
    }
}
