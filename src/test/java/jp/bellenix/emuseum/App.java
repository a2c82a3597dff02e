package jp.bellenix.emuseum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;
import twitter.TwitterStandIn;

/** Starts the app as Android does, with twitter4j pointed at the stand-in in stubs/. */
final class App {
    static final TwitterStandIn TWITTER = startTwitter();
    private static Application installed;

    private App() {}

    private static TwitterStandIn startTwitter() {
        try {
            TwitterStandIn standIn = new TwitterStandIn(0);
            standIn.pointTwitter4j();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The manifest's launcher intent, resolved to its activity, created, started and shown. Each
     * test is a new install and process: Paper's books and the once-per-process flag are reset.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (app != installed) {
            installed = app;
            ReflectionHelpers.<Map<?, ?>>getStaticField(Paper.class, "mBookMap").clear();
            ReflectionHelpers.setStaticField(MainActivity.class, "launcherFlg", 0);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<MainActivity>) Class.forName(name), intent).setup();
    }

    /** Chooses a toolbar menu item as a tap does, then lets the main looper run. */
    static void choose(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean visible(MainActivity activity, int itemId) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        return item != null && item.isVisible();
    }

    /** Runs the main looper, while twitter4j and AsyncTask work in the background, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
