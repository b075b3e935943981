/*
 * Checks that AboutUs sends a visitor with no session to Login and closes, and that once logged in
 * it shows its header in the member's language.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutUsTest extends AppTestBase {

    @Test
    public void showsHeaderWithSessionAndOpensLoginWithout() throws Exception {
        AboutUs none = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(none).getComponent().getClassName());
        assertTrue(none.isFinishing());

        // With "es" as the language, the header must read in Spanish.
        loggedIn(UID, "es");
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("Información", ((TextView) about.findViewById(R.id.textHeader)).getText().toString());
    }
}
