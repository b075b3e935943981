/*
 * Tests the activity search filter screen. Its fields are restored from the CustomData
 * preferences, an area is picked from a two-level list and dates come from a DatePickerDialog.
 * Apply returns the filter as a query string in the result intent and saves it back. open logs in
 * and runs Utils.synchroAreas first so the area list has data. click finds a button by its
 * localized text, so it works in either language, and tapArea builds a row straight from the
 * adapter, clicks one part and idles the looper so the list update lands.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lib.Utils;

public class ColActivitiesTest extends AppTestBase {

    /** As Actions' search button starts it, with the areas synced as at login. */
    private ColActivities open(String lang) {
        loggedIn(UID, lang);
        Utils.synchroAreas(Utils.generateDeviceId(context), UID, context);
        return Robolectric.buildActivity(ColActivities.class, new Intent(context, ColActivities.class)).setup().get();
    }

    private SharedPreferences saved() {
        return context.getSharedPreferences("CustomData", 0);
    }

    private String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private void click(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getText(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps a part of the row of the open area list (its adapter builds the row). */
    private void tapArea(ColActivities a, int row, int part) {
        ListAdapter rows = a.areaslv.getAdapter();
        rows.getView(row, null, a.areaslv).findViewById(part).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoresPicksAreaAndDatesAndReturnsTheQuery() {
        // Spinner positions map to the query's type one higher: restored position 0 is sent as
        // ty=1 below, and position 2 after clean as ty=3.
        saved().edit().putString("nameAct", "taller").putString("diniAct", "01/02/2026").putInt("typeAct", 0).commit();
        ColActivities a = open("ca");
        assertEquals("taller", text(a, R.id.namef));
        assertEquals("01/02/2026", text(a, R.id.diInp));
        assertEquals(0, ((Spinner) a.findViewById(R.id.typeAct)).getSelectedItemPosition());

        a.findViewById(R.id.areaf).performClick();
        // Two top-level areas are offered.
        assertEquals(2, a.areaslv.getAdapter().getCount());
        tapArea(a, 0, R.id.reloadAreas);          // Farmàcia clínica -> its sub-areas
        assertEquals("Atenció farmacèutica", ((objects.Area) a.areaslv.getAdapter().getItem(0)).value);
        tapArea(a, 1, R.id.textAreasClicable);
        // Picking a sub-area fills the field and closes the dialog; the saved key joins the parent
        // and child codes, FC-FT.
        assertEquals("Farmacoteràpia", text(a, R.id.areaf));
        assertFalse(a.areasDialog.isShowing());

        a.findViewById(R.id.dfInp).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March, and the field shows it as
        // dd/MM/yyyy.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/2026", text(a, R.id.dfInp));

        click(a, R.string.apply);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Parameters keep a fixed order (ti, ar, di, df, ty) and stay present with empty values
        // when unset, as the second test's query shows.
        assertEquals("ti=taller&ar=FC-FT&di=01/02/2026&df=05/03/2026&ty=1",
                shadowOf(a).getResultIntent().getStringExtra("query"));
        assertEquals("FC-FT", saved().getString("areaTemKey", null));
        assertEquals("05/03/2026", saved().getString("dfinAct", null));
    }

    @Test
    public void areaWithoutSubAreasIsPickedAndCleanForgetsIt() {
        ColActivities a = open("es");
        a.findViewById(R.id.areaf).performClick();
        // On an area without sub-areas, the reload part selects the area directly instead of
        // opening a sublist.
        tapArea(a, 1, R.id.reloadAreas);          // Gestión de la farmacia has no sub-areas
        assertEquals("Gestión de la farmacia", text(a, R.id.areaf));

        // Clean empties the text fields, resets the type spinner to position 2 and makes the next
        // apply remove the saved area key.
        click(a, R.string.clean);
        assertEquals("", text(a, R.id.areaf));
        assertEquals(2, ((Spinner) a.findViewById(R.id.typeAct)).getSelectedItemPosition());
        click(a, R.string.apply);
        assertEquals("ti=&ar=&di=&df=&ty=3", shadowOf(a).getResultIntent().getStringExtra("query"));
        assertNull(saved().getString("areaTemKey", null));
    }
}
