/*
 * Submits the dispensation guide form twice. With every field empty, the active-principle field
 * gets an error and nothing starts. With one field filled, a results screen starts, and its
 * category URL is then opened in the web container to check the served page.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import lib.API;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DispensationGuideTest extends WebScreenTestBase {

    @Test
    public void emptyFormShowsErrorFilledFormOpensProductResults() throws Exception {
        loggedIn(UID, "es");
        DispensationGuide dg = Robolectric.buildActivity(DispensationGuide.class, new Intent(context, DispensationGuide.class)).setup().get();
        // SearchColTest.search submits the form through the given field, and at this point every
        // field is still empty.
        SearchColTest.search(dg, R.id.nameProd);
        assertEquals("Rellena al menos un campo", ((TextInputLayout) dg.findViewById(R.id.input_layout_pa)).getError().toString());
        assertNull(shadowOf(dg).getNextStartedActivity());

        ((TextView) dg.findViewById(R.id.paProd)).setText("Ibuprofè");
        SearchColTest.search(dg, R.id.nameProd);
        Intent results = nextStarted(dg);
        assertEquals("Resultados", category(results).name);
        // The typed "Ibuprofè" reaches the query as "Ibuprofe", so the accent is dropped before
        // the URL is built, while the two untouched fields still appear as empty parameters.
        assertEquals(API.API_URL + "/html/dispensation_guide/list?name=&code=&pa=Ibuprofe", category(results).url);
        WebContainer wc = Robolectric.buildActivity(WebContainer.class, results).setup().get();
        assertTrue(page(web(wc, R.id.webView1)).contains("view:detailDisp:700010"));
    }
}
