// Stand-in for the phone that hosts the app: starts the backend stand-in, then the launcher
// activity under Robolectric the way the device would, and prints the screen that opens.
// Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import backend.Backend;
import net.beldelix.bbs.AnalyticsApplication;
import net.beldelix.bbs.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.startDefault();
        AndroidKeyStoreStandIn.install();
        System.out.println("Backend stand-in: " + backend.baseUrl());
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Unlike a phone, where Splash's delayed work runs whenever it falls due, only main-looper
        // tasks due within 2000 ms of Robolectric's paused clock run here, so a later screen
        // change makes the check below throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new IllegalStateException("Splash opened no screen");
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() == null ? "" : "(" + t.getHint() + ")");
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
