/*
 * Collects a product name, code and a third field (pa) and opens a web results page for them.
 * onCreate loads the shared "Profile" preferences and applies the stored language. It then
 * inflates the layout, lets setTexts pick the header and lets setButtons bind the three fields so
 * the keyboard's search action calls doSearch. doSearch needs at least one non-empty field. It
 * logs the search to Firebase Analytics and starts WebContainer with a Category that carries the
 * list URL from api.dguideListURL.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import lib.API;
import lib.EditTextCofb;
import lib.User;
import lib.Utils;

import objects.Category;

public class DispensationGuide extends Activity{

    /**
     * Static, so it is loaded once and then reused by every later instance of this screen.
     */
    private static SharedPreferences profile;
    API api;
    User user;
    private EditTextCofb nameEdit, codeEdit, paEdit;
    TextInputLayout pal;
    private TextView errorText;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (profile == null) {
            profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);
        }

        // Falls back to "ca" when no language is stored; the locale is applied before
        // setContentView so the layout inflates with it.
        String lang = profile.getString("lang", "ca");
        Utils.setupLocale(this, lang);

        setContentView(R.layout.dispensation_guide);

        // finish only schedules the close, so the rest of onCreate still runs after Login is
        // started.
        if (!Utils.checkUserInfo(profile)){
            startActivity(new Intent(getBaseContext(), Login.class));
            finish();
        }

        api  = new API(this);
        user = new User(this);
        setTexts();
        setButtons();

// Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Guia Dispensaci\u00f3 - Cerca", null /* class override */);
    }

    private void setTexts() {
        TextView header = (TextView)findViewById(R.id.textHeader);

        // set texts
        Bundle extras = getIntent().getExtras();
        // Home passes the tapped category's name as "pageTitle". When the extras or that key are
        // absent, the default guide title is used.
        if (extras != null) {
            String pageTitle = extras.getString("pageTitle");
            if (pageTitle != null) {
                header.setText(pageTitle);
            }
            else{
                header.setText(R.string.dispGuideLarge);
            }
        }
        else{
            header.setText(R.string.dispGuideLarge);
        }
    }

    private void setButtons(){
        errorText  = (TextView)  findViewById(R.id.errorText);

        nameEdit  = (EditTextCofb) findViewById(R.id.nameProd);
        codeEdit  = (EditTextCofb) findViewById(R.id.codeProd);
        paEdit    = (EditTextCofb) findViewById(R.id.paProd);
        pal       = (TextInputLayout) findViewById(R.id.input_layout_pa);

        // One listener is shared by all three fields. It returns true for every action, so only
        // IME_ACTION_SEARCH starts a search and any other action is consumed with no effect.
        TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) doSearch(view);
                return true;
            }
        };

        nameEdit.setOnEditorActionListener(mWriteListener);
        codeEdit.setOnEditorActionListener(mWriteListener);
        paEdit.setOnEditorActionListener(mWriteListener);
    }

    /**
     * When form submitted do the search
     */
    public void doSearch(View view){
        String name = nameEdit.getText().toString();
        String code = codeEdit.getText().toString();
        String pa   = paEdit.getText().toString();

        // A single non-empty field is enough. The error is set on the pa field's layout, in the
        // language from User rather than the device locale.
        if (name.equals("") && code.equals("") && pa.equals("")){
            pal.setError(Utils.getStringByLocale(this, R.string.error_search, user.getLang()));
        }
        else{
            pal.setError("");
            // Name and pa pass through Utils.stripAccents before encoding, while code is encoded
            // as typed. Uri.encode escapes reserved characters, so a code of 12/3 becomes
            // code=12%2F3.
            String query = "name="+ Uri.encode(Utils.stripAccents(name))+"&code="+Uri.encode(code)+"&pa="+ Uri.encode(Utils.stripAccents(pa));

            // Create bundle to register the search
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Guia-Dispensacio");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cerca");
            bundle.putString("content", query);
            bundle.putString("q_nom", Utils.stripAccents(name));
            bundle.putString("q_principi", Utils.stripAccents(pa));
            bundle.putString("q_codi", code);
            // The event records both the full query and each field on its own.
            mFirebaseAnalytics.logEvent("Guia_Dispensacio", bundle);


            Intent i = new Intent();
            i.setClass(view.getContext(), WebContainer.class);
            // WebContainer shows the results, titled with the localized results string, from the
            // URL that api.dguideListURL builds from the query.
            Category category = new Category(1, Utils.getStringByLocale(this, R.string.results, user.getLang()), null, Settings.DGUIDE_REMOTE_PAGE, 0, null,null,0, api.dguideListURL(query));
            i.putExtra("Category", category);
            startActivity(i);
        }
    }


}
