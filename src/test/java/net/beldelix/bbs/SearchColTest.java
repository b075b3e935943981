/*
 * Checks the member directory search form. An empty form sets an error on the name field's layout
 * and starts nothing, and the field's clear icon empties it on touch. A filled form starts a
 * WebContainer whose category url carries the search terms with their accents removed. That screen
 * is then built to confirm that the results page it loads lists the expected member.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import lib.API;
import lib.EditTextCofb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchColTest extends WebScreenTestBase {

    /** Clicks the form's search button (the last view beside the first field). */
    static void search(Activity a, int field) {
        // The button is taken as the last child of the field's parent, so this helper relies on
        // the form layout placing it there.
        ViewGroup form = (ViewGroup) a.findViewById(field).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void emptyFormShowsErrorFilledFormOpensMemberResults() throws Exception {
        loggedIn(UID, "ca");
        SearchCol sc = Robolectric.buildActivity(SearchCol.class, new Intent(context, SearchCol.class).putExtra("pageTitle", "Directori")).setup().get();
        search(sc, R.id.nameSearch);
        assertEquals("Omple almenys un camp", ((TextInputLayout) sc.findViewById(R.id.input_layout_ncol)).getError().toString());
        assertNull(shadowOf(sc).getNextStartedActivity());

        EditTextCofb field = sc.findViewById(R.id.nameSearch);
        field.setText("Jordina");
        // This layout gives a width of 400 at a left offset of 40; the ACTION_UP at x = 400 −
        // paddingRight − 1 falls one pixel inside the right padding edge in the field's own
        // coordinates.
        field.layout(40, 0, 440, 80); // a field away from its parent's left edge
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - field.getPaddingRight() - 1, 40, 0));
        assertEquals("", field.getText().toString()); // its clear icon empties it

        ((TextView) sc.findViewById(R.id.nameSearch)).setText("Jòrdi");
        ((TextView) sc.findViewById(R.id.surnamesSearch)).setText("Víla");
        search(sc, R.id.nameSearch);
        Intent results = nextStarted(sc);
        assertEquals("Resultats", category(results).name);
        // "Jòrdi" and "Víla" reach the url as Jordi and Vila, and the empty number field still
        // appears as an empty numCol parameter.
        assertEquals(API.API_URL + "/html/collegiate/list?name=Jordi&surnames=Vila&numCol=", category(results).url);
        WebContainer wc = Robolectric.buildActivity(WebContainer.class, results).setup().get();
        assertTrue(page(web(wc, R.id.webView1)).contains("Jordi Vila Roca (23456)"));
    }
}
