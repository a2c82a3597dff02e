package jp.bellenix.emuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashThenTopPageInJapanese() throws Exception {
        CookieManager.getInstance().setCookie(Property.ACCESS_URL, "recentContentCodeList=123");
        MainActivity activity = App.launch().get();

        assertEquals("ja", Paper.book().read("langId"));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(Property.ACCESS_URL + "?webView=1&langId=ja", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        String cookie = CookieManager.getInstance().getCookie(Property.ACCESS_URL);
        assertFalse(cookie, cookie != null && cookie.contains("recentContentCodeList=123"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("", String.valueOf(toolbar.getTitle()));
        assertEquals(R.mipmap.ic_logo_ja, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterLayout).getVisibility());

        ImageView splash = activity.findViewById(R.id.splash_image);
        assertEquals(R.mipmap.img_splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        View splashLayout = activity.findViewById(R.id.splashLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, splashLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splashLayout.getVisibility());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void wideScreenGetsLargeSplash() throws Exception {
        ImageView splash = App.launch().get().findViewById(R.id.splash_image);
        assertEquals(R.mipmap.img_splash_sw600, shadowOf(splash.getDrawable()).getCreatedFromResId());
    }
}
