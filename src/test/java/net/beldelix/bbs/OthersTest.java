/*
 * Checks the menu customisation screen reached from Home's drawer. It shows a section header above
 * ten category rows with visibility checkboxes, and an edit mode toggled by the right toolbar item
 * in which rows can be dragged. Drags are played as real touch events on the DragSortListView, one
 * per row passed, with the clock and main looper stepped by hand so its animations advance. After
 * saving, the database's active categories and Home's rebuilt list must both show the new order
 * without the unticked rows.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import lib.DataSQL;
import objects.Category;

@Config(qualifiers = "h1200dp")
public class OthersTest extends AppTestBase {

    @After
    public void splashesClosed() throws Exception {
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Reads only laid-out children and skips rows where the view is missing or hidden, so titles
     * and section headers can be collected separately.
     */
    static List<String> names(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    /** A finger on the middle of at, as the list receives it (x, y its own; raw ones the screen's). */
    private static void touch(View list, int action, View at) {
        int[] xy = new int[2], lv = new int[2];
        at.getLocationOnScreen(xy);
        list.getLocationOnScreen(lv);
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                xy[0] + at.getWidth() / 2f, xy[1] + at.getHeight() / 2f, 0);
        // Shifts x and y into the list's own coordinates while the raw ones stay on the screen.
        // For example, a row centre at (240, 700) in a list placed at (0, 100) becomes (240, 600).
        e.offsetLocation(-lv[0], -lv[1]);
        list.dispatchTouchEvent(e);
        // the list's drag and drop animations post themselves again at once: run them a task at a time
        for (int i = 0; i < 100; i++) {
            // Each single task runs after a 5 ms clock step so time-based animation frames
            // progress; the 100 steps cover 500 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void drag(DragSortListView list, int from, int to) {
        // The drag starts on the row's editableIcon, the handle the list grabs rows by.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(from).findViewById(R.id.editableIcon));
        // Moves one row at a time toward the target, with signum giving the direction. For
        // example, going from 2 to 4 passes rows 2 and 3, then moves and releases on 4.
        for (int i = from; i != to; i += Integer.signum(to - from)) touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(i));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(to));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(to));
    }

    @Test
    public void customiseMenuHidesAndReordersCategoriesForHome() throws Exception {
        loggedIn(UID, "ca");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // drawerRow picks drawer position 7 and gives back the intent it starts, which opens
        // Others and is reused for the result below.
        Intent open = drawerRow(home, 7);
        Others others = Robolectric.buildActivity(Others.class, open).setup().get();
        DragSortListView list = (DragSortListView) others.getListView();
        // The 11 children are the section header and ten categories.
        waitUntil(() -> list.getChildCount() == 11);
        assertEquals(List.of("Categories visibles"), names(list, R.id.sectionTitle));
        assertEquals(List.of("Avisos", "Notícies", "Formació", "Facturació", "Directori", "Guia de dispensació", "Activitats",
                "Inscripcions", "Activitats del dia", "Cita prèvia"), names(list, R.id.title));
        assertFalse(((CheckBox) list.getChildAt(9).findViewById(R.id.checkBox)).isChecked()); // inactive on the backend
        // Child 5 is Directori because child 0 is the header.
        list.getChildAt(5).findViewById(R.id.checkBox).performClick(); // Directori off
        TextView right = others.findViewById(R.id.rightTx);
        // The first click enters sort mode (label "Fet"), and the second leaves it, bringing back
        // "Ordenar".
        others.findViewById(R.id.rightItem).performClick();
        assertEquals("Fet", right.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Children 1 to 4 are Avisos, Notícies, Formació and Facturació. Dragging child 2 to 4
        // puts Notícies after Facturació, giving the order checked below.
        drag(list, 2, 4);
        drag(list, 1, 0); // onto the header: refused
        others.findViewById(R.id.rightItem).performClick();
        assertEquals("Ordenar", right.getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.sectionTitle).isShown());
        assertEquals(List.of("Avisos", "Formació", "Facturació", "Notícies", "Directori"), names(list, R.id.title).subList(0, 5));
        List<String> shown = List.of("Avisos", "Formació", "Facturació", "Notícies", "Guia de dispensació", "Activitats", "Inscripcions", "Cita prèvia");
        List<String> stored = new ArrayList<>();
        // The stored categories read with 1 keep the new order and lack Directori, unticked above,
        // and Activitats del dia, unticked from the backend.
        for (Category c : new DataSQL(context, null, 1).getCategories("ca", 1)) stored.add(c.name);
        assertEquals(shown, stored);
        others.onBackPressed();
        assertEquals("noNull", shadowOf(others).getResultIntent().getStringExtra("update"));
        // Back returns "update" set to "noNull". Passing it to Home as a RESULT_OK result makes
        // Home rebuild its list in the saved order.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(others).getResultIntent());
        ListView homeList = home.findViewById(R.id.listOptions);
        waitUntil(() -> names(homeList, R.id.name).equals(shown));
    }
}
