/*
 * Signs a user in from a username and password form, and can also read the credentials back
 * through a fingerprint check. onCreate builds the API, the user store and the fingerprint helper.
 * When a username is already stored, it starts a fingerprint read, and a successful read fills the
 * fields and calls doLogin. doLogin shortens the username, shows a static progress dialog and runs
 * AssyncAuth; its background Auth returns a code from "0" to "3", and onPostExecute turns that
 * code into an error text, a move to Home or a fingerprint enrolment dialog. The fields
 * lastUsername and byPassFingerPrintDialog are shared between the UI thread and the background
 * task.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import lib.API;
import lib.FingerPrintAuthHelper;
import lib.FingerPrintDialog;
import lib.Response;
import lib.User;
import lib.Utils;

public class Login extends Activity {
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    private EditText username = null;
    private EditText pass = null;
    private CheckBox saveSession = null;
    private Button submitButton = null;
    private String device_id;
    /**
     * Static so the static hideProgressDialog can reach it; onDestroy nulls it so it does not keep
     * a finished screen's dialog.
     */
    private static ProgressDialog pbarDialog;
    API api;
    User user;
    TextInputLayout til;
    FirebaseAnalytics mFirebaseAnalytics;
    ImageView fingerPrintIc,fingerprint;
    /**
     * Set only when the helper's init succeeds in onCreate; it gates the automatic credential
     * read, the enrolment in Auth and the fingerprint icon.
     */
    boolean useFingerPrint = false;

    private FingerPrintAuthHelper fingerPrintAuthHelper;
    FingerPrintDialog dialog = null;
    /**
     * Becomes true when a login uses credentials filled by a fingerprint read or when the
     * enrolment dialog has been shown; Auth then skips savePassword and returns "2" instead of
     * "3".
     */
    boolean byPassFingerPrintDialog = false;
    // Both fingerprint reads of this screen end with it
    private final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Written by the background task before Auth runs, and read on the UI thread by
     * cleanFingerPrintDataIfNeeded after a successful login.
     */
    String lastUsername = null;
    String lastPass = null;

    /**
     * Stores the credentials without a fingerprint prompt, but only when both are non-null and
     * fingerprint support came up; errors are ignored.
     */
    private void updateFingerPrintData(String u, String p){
        if(u!=null && p!=null && this.useFingerPrint){
            try{
                this.fingerPrintAuthHelper.saveDataOnly(u,p);
            }catch (Exception e){
            }
        }
    }

    /**
     * Deletes the stored credentials when the account that just logged in differs from the stored
     * one: stored "u1" with login "u2" deletes them, while no stored user or no attempt keeps
     * them.
     */
    private void cleanFingerPrintDataIfNeeded(){
        try{
            String oldUser = this.fingerPrintAuthHelper.getUsename();
            if(oldUser!=null && lastUsername !=null && !lastUsername.equals(oldUser)){
                this.fingerPrintAuthHelper.deleteSavedData();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any pending fingerprint read or save before the screen goes away; the progress
        // dialog and the enrolment dialog are closed with it.
        cancellationSignal.cancel();
        hideProgressDialog();
        pbarDialog = null;
        if(this.dialog!=null){
            this.dialog.cancel();
            this.dialog = null;
        }
    }

    private void goToHome(){
        // The "killActivity" extra is true when the save-session box is unchecked; finish() keeps
        // the back key from returning to this form.
        Boolean killActivity = !(saveSession.isChecked());
        Intent intent = new Intent(getBaseContext(), Home.class);
        intent.putExtra("killActivity",killActivity);
        startActivity(intent);
        this.finish();
    }


    /**
     * Runs on the background thread and returns a code string. "0" means an empty field, a
     * rejected login or a failed saveData; "1" means api.login threw or gave null; "2" means
     * logged in and synchronised; "3" means logged in with a fingerprint save prompt started.
     */
    private String Auth(String u, String p) {
        String r = "0";
        if ((u == null || u.length() == 0 || p == null || p.length() == 0)) return r;

        Response response = null;
        try {
            response = api.login(u, p);
        } catch (Exception e) {
        }
        if (response == null) return "1";
        if (response.success()) {
            r = this.user.saveData(response.toString(), mFirebaseAnalytics) ? "2" : "0";
        } else {
            return r;
        }
        // After saveData the user id is available; the device token is sent first, then alerts,
        // categories and areas are synchronised in that order. A failure in categories is ignored.
        if (r.equals("2")) {
            this.updateUser();
            // SYNCRONIZE;
            Utils.synchroAlerts(this.device_id, user.getUid(), getBaseContext(), true);
            try {
                Utils.synchroCategories(this.device_id, user.getUid(), getBaseContext());
            } catch (Exception e) {
            }
            Utils.synchroAreas(this.device_id, user.getUid(), getBaseContext());
            // Enrolment starts with the listener in save mode, so a success closes the dialog and
            // opens Home. If savePassword throws, the code falls through and returns "2".
            if(!byPassFingerPrintDialog) {
                if (useFingerPrint) {
                    try {
                        this.fingerPrintAuthHelper.savePassword(u, p, cancellationSignal, this.getAuthListener(false));
                        return "3";
                    } catch (Exception e) {
                    }
                }
            }
        }
        return r;
    }

    /**
     * With isGetPass true (the read at startup), a success fills the fields and logs in straight
     * away when both values exist; with false (the save after login), it closes the enrolment
     * dialog and opens Home. Both modes show failure and help messages as toasts.
     */
    private FingerPrintAuthHelper.Callback getAuthListener(boolean isGetPass){
        return new FingerPrintAuthHelper.Callback() {
            @Override
            public void onSuccess(String u, String p) {
                if(isGetPass) {
                    if (u != null)
                        username.setText(u);
                    if (p != null)
                        pass.setText(p);
                    if(u!=null && p!=null){
                        // Set before doLogin so that this login's Auth does not ask to save the
                        // credentials that were just read.
                        byPassFingerPrintDialog = true;
                        doLogin(username);
                    }
                }else{
                    if(dialog!=null)
                        dialog.cancel();
                    goToHome();
                }
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(Login.this,message,Toast.LENGTH_LONG).show();
            }

            @Override
            public void onHelp(int helpCode, String message) {
                Toast.makeText(Login.this,message,Toast.LENGTH_LONG).show();
            }
        };
    }
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        this.api = new API(this);
        user = new User(this);
        Utils.setupLocale(this, user.getLang());
        device_id = Utils.generateDeviceId(this);
        setTexts();
        try{
            this.fingerPrintAuthHelper = new FingerPrintAuthHelper(this);
            // If init fails, its last error is shown and fingerprint support stays off; if support
            // is on and a username is stored, the read starts at once; any exception leaves
            // useFingerPrint as set so far.
            if(!this.fingerPrintAuthHelper.init()) {
                Toast.makeText(this,fingerPrintAuthHelper.getLastError(),Toast.LENGTH_LONG).show();
            }else {
                this.useFingerPrint = true;
            }
            if(this.useFingerPrint && this.fingerPrintAuthHelper.getUsename() != null)
                this.fingerPrintAuthHelper.getPassword(cancellationSignal,this.getAuthListener(true));

        }catch (Exception e){}

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Login", null /* class override */);
        // Runs after the fingerprint setup because the icon's visibility depends on useFingerPrint
        // and on the stored username.
        setButtons();
    }


    /**
     * Code 0 shows the login error and 1 the connection error, both in the user's language; any
     * other code sets no text but still hides the dialog.
     */
    private void setError(int r){
        switch(r){
            case 0:
                til.setError(Utils.getStringByLocale(this,R.string.errorLogin, user.getLang()));
                break;
            case 1:
                til.setError(Utils.getStringByLocale(this,R.string.errorLogin_conn, user.getLang()));
                break;
        }
        this.hideProgressDialog();
    }

    private void setTexts(){
        TextView t = (TextView) findViewById(R.id.langText);
        String lang = (user.getLang()).toUpperCase(Locale.getDefault());
        t.setText(lang);
    }

    private void updateUser(){
        try{
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // A null token throws here and the catch swallows it, so the device update is skipped.
            if (refreshedToken.length() > 0) {
                Utils.updateDevice(this.device_id, refreshedToken, user.getUid(), user.getName(), user.getSurname(), this);
            }
        }catch (Exception e){}
    }

    private void setButtons() {
        LinearLayout langButton = (LinearLayout) findViewById(R.id.langButton);
        username = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.surnameSearch);
        saveSession = (CheckBox) findViewById(R.id.saveSession);
        submitButton = (Button) findViewById(R.id.login);
        this.til = (TextInputLayout) findViewById(R.id.input_layout_password);
        this.fingerPrintIc = (ImageView) findViewById(R.id.fingerprint);
        // The icon stays visible only when fingerprint support is on and credentials are stored;
        // onPostExecute later reads this visibility to choose between going home and showing
        // enrolment.
        if(!this.useFingerPrint ){
            this.fingerPrintIc.setVisibility(View.INVISIBLE);
        }else if(this.fingerPrintAuthHelper.getUsename() == null){
            this.fingerPrintIc.setVisibility(View.INVISIBLE);
        }
        this.fingerPrintIc.setOnClickListener(new View.OnClickListener() {
            private Context cntx = Login.this;
            @Override
            public void onClick(View v) {
                Toast.makeText(cntx,R.string.placeFinger,Toast.LENGTH_LONG).show();
            }
        });
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action submits the form; returning false lets the default
                // handling go on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    doLogin(v);
                return false;
            }
        });
        langButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ChangeLanguage.class);
                intent.putExtra("activityName","Login");
                startActivity(intent);
                finish();
            }
        });
    }

    public void doLogin(View v){

        String user_ = (this.username.getText()).toString();
        String pass_ = (this.pass.getText()).toString();
        if( user_.equals("") && pass_.equals("")) {
            this.setError(0);
        }else {
            String[] sp = user_.split("@example.");
            if(sp.length == 2 && ( sp[1].equals("net") || sp[1].equals("cat") ))
                user_ = sp[0];
            this.createProgressDialog();
            new AssyncAuth().execute(user_,pass_);
        }
    }

    public void createProgressDialog() {
        pbarDialog = new ProgressDialog(this);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pbarDialog.setMessage(getString(R.string.authproc)+"...");
        pbarDialog.setCancelable(false);
        pbarDialog.show();
    }

    /**
     * Does nothing when no dialog exists.
     */
    public static void hideProgressDialog() {
        if (pbarDialog != null) {
            pbarDialog.dismiss();
            pbarDialog.hide();
        }
    }

    private class AssyncAuth extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... param) {
            // Records the attempted credentials before Auth, for the later stored-user comparison.
            lastUsername = param[0];
            lastPass = param[1];
            return Auth(param[0], param[1]);
        }

        /**
         * For "3", a visible icon means credentials were already stored, so it goes home directly;
         * a hidden icon shows enrolment, whose cancel deletes the saved data and goes home. Codes
         * "0" and "1" get both the error text and the else branch, which re-enables the button and
         * logs a failed-login event.
         */
        protected void onPostExecute(String result) {
            Login.hideProgressDialog();
            if (result.equals("0"))
                setError(0);
            else if (result.equals("1"))
                setError(1);
            if(result.equals("2")){
                cleanFingerPrintDataIfNeeded();
                goToHome();
            }else if(result.equals("3")){
                if(fingerPrintIc.getVisibility() !=  View.INVISIBLE ){
                    cleanFingerPrintDataIfNeeded();
                    goToHome();
                }else {
                    byPassFingerPrintDialog = true;
                    Login.this.dialog = new FingerPrintDialog(){
                        @Override
                        public void cancelClicked(){
                            Login.this.fingerPrintAuthHelper.deleteSavedData();
                            Login.this.goToHome();
                        }
                    };
                    Login.this.dialog.showDialog(Login.this);
                }
            } else {
                submitButton.setEnabled(true);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Login");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "NOk");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
            }
        }

        protected void onPreExecute() {
            // Disables the button so a second tap cannot start another task while this one runs.
            if (submitButton != null)
                submitButton.setEnabled(false);
        }

    }


}
