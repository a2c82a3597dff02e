package jp.bellenix.emuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.paperdb.Paper;

/** Browsing: language, external links, logo, back key, menu, free-word and advanced search. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    private MainActivity activity;
    private WebView webView;
    private Toolbar toolbar;

    @Before
    public void launch() throws Exception {
        activity = App.launch().get();
        webView = activity.findViewById(R.id.webView);
        toolbar = activity.findViewById(R.id.toolbar);
    }

    /** The WebView's client deciding on a link to url; true keeps the WebView from loading it. */
    private boolean link(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private void choose(int itemId) {
        App.choose(activity, itemId);
    }

    private boolean visible(int itemId) {
        return App.visible(activity, itemId);
    }

    private int logo() {
        return shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void languageFollowsTheLinkAndRelabelsThePanelOnItsNextOpen() {
        choose(R.id.action_twitter);
        assertEquals("閲覧画面をTwitterで共有", text(R.id.txtShareTwitter));
        activity.findViewById(R.id.btnBack).performClick();

        String[][] cases = {{"en", "Share on Twitter"}, {"zh", "阅览画面与Twitter共享"}, {"ko", "열람 화면을 트위터에 공유"}};
        for (String[] c : cases) {
            assertFalse(link(Property.ACCESS_URL + "detail?langId=" + c[0] + "&content_base_id=1"));
            assertEquals(c[0], Paper.book().read("langId"));
            assertEquals(R.mipmap.ic_logo, logo());
            choose(R.id.action_twitter);
            assertEquals(c[1], text(R.id.txtShareTwitter));
            activity.findViewById(R.id.btnBack).performClick();
        }
        link(Property.ACCESS_URL + "result?freeword=x");
        assertEquals("ja", Paper.book().read("langId"));
        assertEquals(R.mipmap.ic_logo_ja, logo());
    }

    @Test
    public void collectionLinksOpenTheBrowserAndOthersStay() {
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(link("https://www.narahaku.go.jp/collection/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.narahaku.go.jp/collection/", browser.getDataString());
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

        assertFalse(link("https://www.narahaku.go.jp/collection/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoReloadsTopPageAndClosesThePanel() {
        link(Property.ACCESS_URL + "?langId=ko");
        choose(R.id.action_twitter);
        assertFalse(visible(R.id.action_twitter));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertEquals(Property.ACCESS_URL + "?webView=1&langId=ko", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterLayout).getVisibility());
        assertTrue(visible(R.id.action_twitter));
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        choose(R.id.action_advanced_search);
        // Robolectric's WebView keeps no history of its own: the two pages are entered by hand.
        shadowOf(webView).pushEntryToHistory(Property.ACCESS_URL);
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void menuHasTheThreeItemsAndSearchHintInTheLanguage() {
        Menu menu = toolbar.getMenu();
        assertTrue(visible(R.id.action_twitter) && visible(R.id.action_search) && visible(R.id.action_advanced_search));
        assertEquals(3, menu.size());
        String[][] cases = {{"ja", "作品を検索する"}, {"en", "Search Works"}, {"zh", "作品检索"}, {"ko", "작품 검색하기"}};
        for (String[] c : cases) {
            link(Property.ACCESS_URL + "?langId=" + c[0]);
            activity.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            assertEquals(c[1], searchView.getQueryHint().toString());
        }
    }

    @Test
    public void freeWordSearchLoadsEncodedResultsAndCollapseBringsItemsBack() {
        choose(R.id.action_twitter);
        choose(R.id.action_search);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        assertFalse(visible(R.id.action_twitter) || visible(R.id.action_advanced_search));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterLayout).getVisibility());

        ((SearchView) search.getActionView()).setQuery("国宝 刀", true);
        assertEquals("https://emuseum.nich.go.jp/result?webView=1&langId=ja&freeword=%E5%9B%BD%E5%AE%9D%20%E5%88%80",
                shadowOf(webView).getLastLoadedUrl());

        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(R.id.action_twitter) && visible(R.id.action_search) && visible(R.id.action_advanced_search));
    }

    @Test
    public void advancedSearchLoadsSearchPageAndClosesThePanel() {
        choose(R.id.action_twitter);
        choose(R.id.action_advanced_search);
        assertEquals("https://emuseum.nich.go.jp/search?webView=1&langId=ja", shadowOf(webView).getLastLoadedUrl());
        assertTrue(visible(R.id.action_twitter) && visible(R.id.action_advanced_search));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterLayout).getVisibility());
    }
}
