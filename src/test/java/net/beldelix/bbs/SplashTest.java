package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

    @Test
    public void freshProfileGetsCatalanAndOpensLogin() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("ca", profile().getString("lang", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = nextStarted(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
