package jp.bellenix.emuseum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter.TwitterStandIn;
import twitter4j.auth.AccessToken;

/** Sharing: the share panel, its counter, sign-in and posting, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        controller = App.launch();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The next activity that the app starts: the browser, for sign-in. */
    private Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        App.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Plays the browser: opens the sign-in page and returns where it sends the user back to. */
    private Intent browse(Intent browser) throws Exception {
        assertTrue(browser.getDataString().startsWith(App.TWITTER.baseUrl() + "oauth/authorize?oauth_token="));
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    private void post(String status) throws InterruptedException {
        App.choose(activity, R.id.action_twitter);
        ((EditText) view(R.id.editTxt)).setText(status);
        view(R.id.btnPost).performClick();
        App.idleUntil(() -> view(R.id.twitterLayout).getVisibility() == View.INVISIBLE
                || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void twitterItemShowsScreenshotAndPanelAndBackHidesIt() throws Exception {
        App.choose(activity, R.id.action_twitter);
        ImageView preview = (ImageView) view(R.id.imageView1);
        assertTrue(preview.getDrawable() != null);
        assertEquals(135, preview.getLayoutParams().height);
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "images/share.png").toPath());
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        assertEquals(View.VISIBLE, view(R.id.twitterLayout).getVisibility());
        assertEquals("\n#e国宝 #emuseum", text(R.id.editTxt));
        assertEquals("132", text(R.id.txtStrLen));
        assertEquals("投稿する", text(R.id.btnPost));
        assertFalse(App.visible(activity, R.id.action_twitter));

        view(R.id.btnBack).performClick();
        assertEquals(View.INVISIBLE, view(R.id.twitterLayout).getVisibility());
        assertTrue(App.visible(activity, R.id.action_twitter));
    }

    @Test
    public void counterWeighsAsciiOnceOthersTwiceAndStopsAtTheLimit() {
        App.choose(activity, R.id.action_twitter);
        EditText editText = (EditText) view(R.id.editTxt);
        editText.setText("abc\n");
        assertEquals("138", text(R.id.txtStrLen));
        editText.setText("国宝 abc");
        assertEquals("136", text(R.id.txtStrLen));

        editText.setText("国".repeat(140));
        assertEquals("0", text(R.id.txtStrLen));
        editText.append("a");
        assertEquals(140, editText.length());
    }

    @Test
    public void signInStoresTheTokenWhichSurvivesARestart() throws Exception {
        App.choose(activity, R.id.action_twitter);
        Intent callback = browse(nextStarted());
        ActivityInfo target = activity.getPackageManager().resolveActivity(callback, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?oauth_verifier=1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(callback.getDataString().replaceAll("oauth_verifier=\\w+", "oauth_verifier=wrong"))));
        App.idleUntil(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TwitterUtils.hasAccessToken(activity));

        controller.newIntent(callback);
        App.idleUntil(() -> TwitterUtils.hasAccessToken(activity));
        controller.pause().stop().destroy();
        activity = App.launch().get();
        assertTrue(TwitterUtils.hasAccessToken(activity));
    }

    @Test
    public void postSendsTextAndScreenshotAndClosesEvenOnDuplicateElseSignsInAgain() throws Exception {
        // Android ends the app on an exception left uncaught in twitter4j's thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        App.choose(activity, R.id.action_twitter);
        view(R.id.btnPost).performClick(); // before sign-in ends
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        controller.newIntent(browse(nextStarted()));
        App.idleUntil(() -> TwitterUtils.hasAccessToken(activity));
        int watchers = shadowOf((EditText) view(R.id.editTxt)).getWatchers().size();
        int before = App.TWITTER.posts.size();
        post("Hello 国宝 #emuseum");
        TwitterStandIn.Post sent = App.TWITTER.posts.get(before);
        assertEquals("Hello 国宝 #emuseum", sent.text);
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "images/share.png").toPath()), sent.media);
        assertEquals(View.INVISIBLE, view(R.id.twitterLayout).getVisibility());
        assertTrue(App.visible(activity, R.id.action_twitter));
        assertNull(ShadowToast.getTextOfLatestToast());

        post("Hello 国宝 #emuseum");
        assertEquals(before + 1, App.TWITTER.posts.size());
        assertEquals(View.INVISIBLE, view(R.id.twitterLayout).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(watchers, shadowOf((EditText) view(R.id.editTxt)).getWatchers().size());

        TwitterUtils.storeAccessToken(activity, new AccessToken("1-unknown", "secret"));
        post("Another post");
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, App.TWITTER.posts.size());
        browse(nextStarted());
        assertEquals(List.of(), crashes);
    }
}
