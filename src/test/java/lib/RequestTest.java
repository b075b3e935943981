/*
 * Tests Request against the test backend. A logged-in session's headers and URL signature are
 * accepted, while a changed session timestamp is refused. An unsigned answer yields
 * RESPOSE_BAD_SIGN until ignoreSignResponse is called, and an offline device gets code 0.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.beldelix.bbs.AppTestBase;

import org.junit.Test;

public class RequestTest extends AppTestBase {

    /**
     * Opens a plain connection with no session headers, to see what the backend answers to the url
     * alone.
     */
    private static int get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }

    private Response secureId() {
        return new Request(context, "get", API.API_URL + "/user/info/open_secure_id").execute();
    }

    @Test
    public void sessionHeadersAndUrlSignaturePassTheStandInATamperedSessionDoesNot() throws Exception {
        loggedIn(UID, "ca");
        Response ok = secureId();
        assertTrue(ok.success());
        List<String> ids = backend.secureIds();
        // The answer body must be the last id the backend issued.
        assertEquals(ids.get(ids.size() - 1), ok.toString());
        assertEquals(200, get(API.API_URL + "/html/user/profile?" + Request.getUrlSignature(context)));
        // The same page without the signature query is refused.
        assertEquals(403, get(API.API_URL + "/html/user/profile"));
        profile().edit().putString("timestamp", "20200101_0000").commit(); // token no longer of this session
        // 403 comes back as the Response code unchanged, because only 200 answers go through the
        // signature check.
        assertEquals(403, secureId().getCode());
    }

    @Test
    public void unsignedAnswerIsRefusedUnlessIgnoredAndNoNetworkGivesCodeZero() {
        loggedIn(UID, "ca");
        Request icon = new Request(context, "get", Utils.ICONS_URL + "news2.png");
        Response unsigned = icon.execute();
        assertEquals(Request.RESPOSE_BAD_SIGN, unsigned.getCode());
        assertFalse(unsigned.success());
        icon.ignoreSignResponse();
        assertTrue(icon.execute().success());
        setOnline(false);
        Response none = secureId();
        assertEquals(0, none.getCode());
        assertFalse(none.success());
    }
}
