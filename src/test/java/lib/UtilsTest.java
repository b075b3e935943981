/*
 * Tests Utils. checkUserInfo must accept only a complete session whose token matches its own uid,
 * and synchroCategories and synchroAreas must fill DataSQL in each language while keeping the
 * member's own settings.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;

import net.beldelix.bbs.AppTestBase;

import objects.Area;
import objects.Category;

import org.junit.Test;

public class UtilsTest extends AppTestBase {

    @Test
    public void sessionNeedsEveryFieldAndTheServerSignatureOfItsOwnMember() {
        SharedPreferences p = profile();
        assertFalse(Utils.checkUserInfo(p));
        loggedIn(UID, "ca");
        assertTrue(Utils.checkUserInfo(p));
        // Changing only the uid breaks its match with the stored token.
        p.edit().putString("uid", "1002").commit();
        assertFalse(Utils.checkUserInfo(p));
        loggedIn(UID, "ca");
        // A token built locally from uid, timestamp and the shared key is not the value
        // checkUserInfo accepts.
        p.edit().putString("signature", Utils.SHA1(UID + p.getString("timestamp", "") + Utils.SHARED_KEY)).commit();
        assertFalse(Utils.checkUserInfo(p));
        loggedIn(UID, "ca");
        // Every field must be present, so removing just the name invalidates the session.
        p.edit().remove("name").commit();
        assertFalse(Utils.checkUserInfo(p));
    }

    @Test
    public void categorySyncKeepsMembersOrderAndVisibilityAndDropsWithdrawnOnes() throws Exception {
        String dev = Utils.generateDeviceId(context);
        DataSQL db = new DataSQL(context, null, 1);
        // Category 99 exists only locally, so the sync should drop it.
        db.updateCategory(99, "Antiga", "Antigua", "news", 0, 0, 1, "", "", "n");
        Utils.synchroCategories(dev, null, context); // no member: nothing fetched, nothing dropped
        assertEquals(1, db.getCategories("ca", 2).size());
        // With a member, the second listing holds ten categories carrying the backend's Spanish
        // names and descriptions.
        Utils.synchroCategories(dev, UID, context);
        ArrayList<Category> all = db.getCategories("es", 2);
        assertEquals(10, all.size());
        assertEquals("Noticias", all.get(1).name);
        assertEquals("Actualidad del Colegio", all.get(1).description);
        assertEquals(9, db.getCategories("ca", 1).size());
        // The member's local status and order must survive the next sync: category 2, moved to
        // order 20, ends up last.
        db.changeCategoryStatus(9, 1);
        db.changeCategoryOrder(2, 20);
        Utils.synchroCategories(dev, UID, context);
        all = db.getCategories("ca", 1);
        assertEquals(10, all.size());
        assertEquals(2, all.get(9).idc);
    }

    @Test
    public void areaSyncStoresEachLanguagesTree() {
        Utils.synchroAreas(Utils.generateDeviceId(context), UID, context);
        DataSQL db = new DataSQL(context, null, 1);
        Area[] top = db.getAreas(null, "es"), sub = db.getAreas("101", "es");
        assertEquals(2, top.length);
        assertEquals("Farmacia clínica", top[0].value);
        assertEquals(-1, top[0].father);
        assertEquals(2, sub.length);
        assertEquals("FC-AF", sub[0].key);
        // The Catalan tree is stored separately, and its first top area has ida 1.
        assertEquals(1, db.getAreas(null, "ca")[0].ida);
    }
}
