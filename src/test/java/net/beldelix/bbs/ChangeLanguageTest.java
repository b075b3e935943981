/*
 * Checks that choosing Spanish on the language screen stores 'es' in the profile and reopens
 * whichever screen opened it, first from Login's language button and then from Home's side menu.
 * chooseSpanish expects the caller to finish itself when starting the language screen, and Catalan
 * to be ticked at first in both cases. The reopened screen is built from the returned intent, and
 * its texts are checked in Spanish.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangeLanguageTest extends AppTestBase {

    /** Picks Spanish on the screen the caller opened; returns the screen reopened. */
    private Intent chooseSpanish(Activity caller) throws Exception {
        Intent open = nextStarted(caller);
        assertTrue(caller.isFinishing());
        ChangeLanguage cl = Robolectric.buildActivity(ChangeLanguage.class, open).setup().get();
        assertTrue(((CheckBox) cl.findViewById(R.id.catalaRa)).isChecked());
        cl.findViewById(R.id.spanishTx).performClick();
        assertEquals("es", profile().getString("lang", null));
        return nextStarted(cl);
    }

    @Test
    public void spanishFromLoginAndFromHomeReopensCallerInSpanish() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.langButton).performClick();
        Intent back = chooseSpanish(login);
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        login = Robolectric.buildActivity(Login.class, back).setup().get();
        assertEquals("ES", ((TextView) login.findViewById(R.id.langText)).getText().toString());
        assertEquals("Mantener la sesión abierta", ((CheckBox) login.findViewById(R.id.saveSession)).getText().toString());

        loggedIn(UID, "ca");
        Home home = Robolectric.buildActivity(Home.class, new Intent(context, Home.class).putExtra("killActivity", false))
                .setup().get();
        ListView menu = home.findViewById(R.id.menuSide);
        // The row view is built straight from the adapter and clicked through performItemClick, so
        // no layout pass is needed.
        menu.performItemClick(menu.getAdapter().getView(6, null, menu), 6, 6); // language row
        back = chooseSpanish(home);
        assertEquals(Home.class.getName(), back.getComponent().getClassName());
        home = Robolectric.buildActivity(Home.class, back).setup().get();
        menu = home.findViewById(R.id.menuSide);
        TextView info = menu.getAdapter().getView(2, null, menu).findViewById(R.id.name);
        // Row 2 of the rebuilt menu now reads in Spanish, showing Home picked up the new language.
        assertEquals("Información", info.getText().toString());
    }
}
