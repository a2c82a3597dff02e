/*
 * Hosts a WebView on a museum collection site and adds toolbar actions for keyword search,
 * advanced search and sharing a screenshot to Twitter. The language id is kept in Paper storage
 * under "langId" and defaults to ja. It is rewritten when WebView navigation carries a different
 * one, and read to build site URLs, the search hint, the logo and the panel labels. Sharing
 * captures the root view into images/share.png and opens a bottom panel with a weighted character
 * counter. It runs browser OAuth when no access token is stored, and posts through an asynchronous
 * client whose listener closes the panel. Integer flags track whether the panel is open and
 * already set up, and mMenuType picks which menu resources are inflated when the menu is rebuilt.
 */
package jp.bellenix.emuseum;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class MainActivity extends AppCompatActivity {
    /**
     * Menu from the last onCreateOptionsMenu call; visibleMenuIcon and invisibleMenuIcon read it,
     * so that call must have run before either is used.
     */
    private Menu mmenu;
    /**
     * Chooses what the next menu rebuild inflates: IC_TWITTER inflates all three menus, IC_SEARCH
     * drops the Twitter item, IC_ADVANCED_SEARCH keeps only search.
     */
    private int mMenuType = IC_TWITTER;
    /**
     * 1 while the share panel is open; the search collapse handler reads it to decide whether the
     * Twitter item comes back.
     */
    private int twitterOpenedFlg = 0;
    /**
     * 1 once twitterPrepare has run; set back to 0 on a language change or after a post, so the
     * next open resets the draft and labels.
     */
    private int twitterInitFlg = 0;
    private static final int IC_TWITTER = 1;
    private static final int IC_SEARCH = 2;
    private static final int IC_ADVANCED_SEARCH = 3;
//twitter
    private AsyncTwitter mTwitter;
    private Handler mHandler;
    /**
     * Set together with twitter by twitterStartAuthorize; the callback exchange needs both from
     * the same authorization run.
     */
    private RequestToken requestToken;
    private Twitter twitter;
    private int errorCode;
    private TextWatcher mTextWatcher;

    /**
     * Callbacks arrive on the asynchronous client's thread, so each result is posted to mHandler
     * to touch views on the main thread.
     */
    private final TwitterListener mListener = new TwitterAdapter() {
        @Override
        public void updatedStatus(twitter4j.Status status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    twitterClose();
                }
            });
        }
        @Override
        public void onException(TwitterException te, TwitterMethod method) {
            super.onException(te, method);
            // Kept in a field so the posted Runnable can read it.
            errorCode = te.getErrorCode();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Error code 187 closes the panel the same way a successful post does; any
                    // other code shows an error toast and restarts browser authorization.
                    if(errorCode == 187){
                        twitterClose();
                    }else {
                        hideKeyboard(getThis());
                        showToastLong("error");
                        twitterStartAuthorize();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before initWebView, which reads the stored langId to build its first URL.
        String langId = initPaper();

        initWebView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(toolbar,langId);
        SplashWrapper splashWrapper = new SplashWrapper(this);
        splashWrapper.onCreate();
    }
    /**
     * Also called from twitterClose to reapply the logo and the home-navigation handler.
     */
    private void initToolbar(Toolbar toolbar,String langId){
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        updateLogoIcon(toolbar,langId);
        // Tapping the logo reloads the site home in the stored language and hides the share panel
        // without clearing its draft.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv = findViewById(R.id.webView);
                wv.getSettings().setDomStorageEnabled(true);
                wv.loadUrl(Property.ACCESS_URL + "?webView=1&langId=" + Paper.book().read("langId"));
                twitterOpenedFlg = 0;
                visibleMenuIcon(IC_TWITTER);
                ConstraintLayout loTwitter = findViewById(R.id.twitterLayout);
                loTwitter.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Paper.init must precede any book() access; the first run stores ja, so later reads of langId
     * do not return null.
     */
    private String initPaper(){
        Paper.init(this);
        if (Paper.book().read("langId") == null) {
            Paper.book().write("langId", "ja");
        }
        return Paper.book().read("langId");
    }
    /**
     * Static, so the cookie setup below runs once per process rather than on each activity
     * recreation.
     */
    private static int launcherFlg = 0;
    private void initWebView() {
        final String url = Property.ACCESS_URL + "?webView=1&langId=" + Paper.book().read("langId");
        final WebView webView = findViewById(R.id.webView);
        WebViewClient client = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Five fixed external collection pages open in the external browser; returning
                // true cancels the in-app load.
                if(url.equals("https://www.bellenix.jp/modules/r_collection/")
                    || url.equals("https://www.kyohaku.go.jp/jp/syuzou/db/")
                    || url.equals("https://www.narahaku.go.jp/collection/")
                    || url.equals("https://collection.kyuhaku.jp/gallery/")
                    || url.equals("https://www.nabunken.go.jp/research/database.html")
                ){
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    view.stopLoading();
                    return true;
                }else{
                    // Other URLs keep loading in the WebView. A changed langId is persisted,
                    // refreshes the logo and marks the panel for setup again. A URL without a
                    // langId parameter counts as ja.
                    String langId = getLangId(url);
                    if(!langId.equals(Paper.book().read("langId"))){
                        Paper.book().write("langId",langId);
                        twitterInitFlg = 0;
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        updateLogoIcon(toolbar,langId);
                    }
                }
                return false;
            }
        };
        if(launcherFlg == 0){
            launcherFlg = 1;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String key= "recentContentCodeList";
            String value = "";
            // An empty value with max-age -1 makes the cookie expire at once under the cookie
            // standard, clearing any stored recent-content list for the site.
            cookieManager.setCookie(Property.ACCESS_URL, key+"="+value+"; max-age="+-1);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    /**
     * Substring tests on the whole URL in the order en, zh, ko; for example a URL ending in
     * langId=ko gives ko, and one with no match gives ja.
     */
    private String getLangId(String url){
        if(url.contains("langId=en")){
            return "en";
        }else if(url.contains("langId=zh")){
            return "zh";
        }else if(url.contains("langId=ko")){
            return "ko";
        }else {
            return "ja";
        }
    }

    /**
     * Japanese gets its own logo; en, zh and ko share one.
     */
    private void updateLogoIcon(Toolbar toolbar,String langId){
        if(langId.equals("en")){
            toolbar.setNavigationIcon(R.mipmap.ic_logo);
        }else if(langId.equals("zh")){
            toolbar.setNavigationIcon(R.mipmap.ic_logo);
        }else if(langId.equals("ko")){
            toolbar.setNavigationIcon(R.mipmap.ic_logo);
        }else {
            toolbar.setNavigationIcon(R.mipmap.ic_logo_ja);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView webView = findViewById(R.id.webView);
        // Back steps through WebView history first and falls through to default handling, which
        // leaves the activity, only when there is none.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mmenu = menu;
        String langId = Paper.book().read("langId");
        // Menus inflate in order, so their items appear in that order; every case includes
        // menu_search, which the findItem calls below depend on.
        switch (mMenuType){
            case IC_TWITTER:
                getMenuInflater().inflate(R.menu.menu_twitter, menu);
                getMenuInflater().inflate(R.menu.menu_search, menu);
                getMenuInflater().inflate(R.menu.menu_advanced_search, menu);
                break;
            case IC_SEARCH:
                getMenuInflater().inflate(R.menu.menu_search, menu);
                getMenuInflater().inflate(R.menu.menu_advanced_search, menu);
                break;
            case IC_ADVANCED_SEARCH:
                getMenuInflater().inflate(R.menu.menu_search, menu);
                break;
        }

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setBackgroundColor(Color.argb(255,100,100,100));
        if(langId.equals("en")){
            searchView.setQueryHint("Search Works");
        }else if(langId.equals("zh")){
            searchView.setQueryHint("作品检索");
        }else if(langId.equals("ko")){
            searchView.setQueryHint("작품 검색하기");
        }else {
            searchView.setQueryHint("作品を検索する");
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                WebView wv = findViewById(R.id.webView);
                // Submitting loads the site's result page with the query percent-encoded as
                // freeword; returning false keeps the SearchView's default submit handling as
                // well.
                wv.loadUrl("https://emuseum.nich.go.jp/result?webView=1&langId="+ Paper.book().read("langId") + "&freeword=" + Uri.encode(query));
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        menu.findItem(R.id.action_search)
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // On collapse the menu is rebuilt, without the Twitter item while the
                        // panel is open and with all three items otherwise.
                        mMenuType = IC_SEARCH;
                        if(twitterOpenedFlg == 0){
                            mMenuType = IC_TWITTER;
                        }
                        invalidateOptionsMenu();

                        return true;
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_twitter:
                // The capture is taken before the panel is made visible in this branch, so the
                // preview and share.png show the page rather than the panel.
                setScreenShot();
                if(twitterOpenedFlg == 0){
                    twitterOpenedFlg = 1;
                    invisibleMenuIcon(IC_TWITTER);
                    // Setup runs only on the first open since the last reset, so a draft left by
                    // closing with Back is still there on reopen.
                    if(twitterInitFlg == 0){
                        twitterInitFlg = 1;
                        twitterPrepare();
                    }
                    ConstraintLayout h = findViewById(R.id.twitterLayout);
                    h.setVisibility(View.VISIBLE);
                    // With no stored token the browser OAuth flow starts; its redirect returns
                    // through onNewIntent.
                    if(!TwitterUtils.hasAccessToken(this)){
                        twitterStartAuthorize();
                    }
                }
                return true;
            case R.id.action_search:
                // Search hides the Twitter and advanced-search items and hides the share panel.
                invisibleMenuIcon(IC_TWITTER);
                invisibleMenuIcon(IC_ADVANCED_SEARCH);
                twitterOpenedFlg = 0;
                ConstraintLayout h = findViewById(R.id.twitterLayout);
                h.setVisibility(View.INVISIBLE);

                return true;
            case R.id.action_advanced_search:
                // Advanced search loads the site's search page in the stored language and shows
                // both items again.
                visibleMenuIcon(IC_TWITTER);
                visibleMenuIcon(IC_ADVANCED_SEARCH);
                WebView wv = findViewById(R.id.webView);
                wv.loadUrl("https://emuseum.nich.go.jp/search?webView=1&langId="+ Paper.book().read("langId"));
                twitterOpenedFlg = 0;
                ConstraintLayout h2 = findViewById(R.id.twitterLayout);
                h2.setVisibility(View.INVISIBLE);

                return true;
            default:
                // Unrecognised items are also reported as handled.
                return true;
        }
    }
    /**
     * Any type other than IC_TWITTER or IC_SEARCH maps to the advanced-search item; an item
     * missing from the menu is skipped.
     */
    private void invisibleMenuIcon(int menuType){
        MenuItem menuItem = null;
        if(menuType == IC_TWITTER){
            menuItem = mmenu.findItem(R.id.action_twitter);
        }else if(menuType == IC_SEARCH){
            menuItem = mmenu.findItem(R.id.action_search);
        }else {
            menuItem = mmenu.findItem(R.id.action_advanced_search);
        }

        if(menuItem != null){
            menuItem.setVisible(false);
        }
    }
    private void visibleMenuIcon(int menuType){
        MenuItem menuItem = null;
        if(menuType == IC_TWITTER){
            menuItem = mmenu.findItem(R.id.action_twitter);
        }else if(menuType == IC_SEARCH){
            menuItem = mmenu.findItem(R.id.action_search);
        }else {
            menuItem = mmenu.findItem(R.id.action_advanced_search);
        }

        if(menuItem != null){
            menuItem.setVisible(true);
        }
    }
    /**
     * With no focused view a new View is created so there is still a view to take a window token
     * from.
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }



    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The OAuth redirect to the callback scheme reaches this running instance here.
        twitterRecieveAccessToken(intent);
    }

    // スクショ取得して画像を表示
    private void setScreenShot(){
        View v = findViewById(R.id.root);
        //bitmap取得
        ImageView imageView = findViewById(R.id.imageView1);
        Bitmap bmp = getBitmapFromView(v);
        //プレビュー画面に表示
        int orgHeight = bmp.getHeight();
        int orgWidth = bmp.getWidth();
        imageView.setImageBitmap(bmp);
        // Height is fixed at 135dp and width keeps the capture's ratio: a 1080x1920 capture gives
        // 1080*135/1920 = 75.94dp, which is 151px at density 2.0.
        imageView.getLayoutParams().height = (int)dp2px(135,this);
        int width = (int)dp2px(orgWidth * 135.0F / orgHeight,this);
        imageView.getLayoutParams().width = width;
        //画像の保存フォルダを設定
        writeFile(bmp);
    }

    // dpをpxに変換
    private float dp2px(float dp, Context context){
        // 【memo】 dp を pxに変換する
        //px = dp * (dpi / 160)
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  dp, context.getResources().getDisplayMetrics());
    }


    // 端末内に保存
    private void writeFile(Bitmap bmp){
        // Each capture overwrites files/images/share.png; twitterPost builds the same path, so the
        // two must stay in step.
        final File FILES_DIR = getFilesDir();
        final File PICS_DIR = new File(FILES_DIR, "images");
        //画像の保存フォルダを設定
        PICS_DIR.mkdir();
        //画像の保存名を設定
        File pic = new File(PICS_DIR, "share" + ".png");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmap = baos.toByteArray();
        Base64.encodeToString(bitmap, Base64.DEFAULT);
        try {
            //画像を保存
            String savefile = pic.getAbsolutePath();
            FileOutputStream outStream = new FileOutputStream(savefile);
            // PNG is lossless, so the quality argument does not change the output; a write failure
            // is only logged.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, outStream);
            outStream.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    //VIewからbitmapを取得
    public static Bitmap getBitmapFromView(View view) {
        // The view must be laid out, since createBitmap rejects a zero width or height. RGB_565
        // has no alpha, so the background, or white when there is none, is painted first and the
        // view drawn over it.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);
        Canvas canvas = new Canvas(bmp);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bmp;
    }

    //twitter
    /**
     * Twitterインスタンスを取得して、リクエストトークンを取得
     */
    private void twitterStartAuthorize() {
        // The instance and the request token are kept in fields because twitterRecieveAccessToken
        // needs both to finish the exchange.
        twitter = TwitterUtils.getTwitterInstanceExceptAccessToken(this);
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Network calls run in doInBackground; on failure null is returned and
                    // onPostExecute opens nothing.
                    requestToken = twitter.getOAuthRequestToken(Property.TWITTER_CALLBACK_URL);
                    return requestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    // ブラウザでOAuth認証画面を表示
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        };
        task.execute();
    }


    /**
     * OAuth認証後にコールバックで復帰してきたときに呼ばれる
     */
    private void twitterRecieveAccessToken(Intent intent) {
        // Only intents whose data starts with the callback scheme are handled; anything else
        // returns without touching the tokens.
        if (intent == null
                || intent.getData() == null
                || !intent.getData().toString().startsWith(Property.TWITTER_CALLBACK_URL)) {
            return;
        }
        // The verifier from the redirect is exchanged with the saved request token off the main
        // thread; a null result shows the error toast.
        String verifier = intent.getData().getQueryParameter("oauth_verifier");
        AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(String... params) {
                try {
                    return twitter.getOAuthAccessToken(requestToken, params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                if (accessToken != null) {
                    twitterSuccessOAuth(accessToken);
                } else {
                    showToastLong("error");
                }
            }
        };
        task.execute(verifier);
    }

    /**
     * OAuth認証できた
     */
    private void twitterSuccessOAuth(AccessToken accessToken) {
        // Only stores the token; nothing is posted here, and the panel stays open for the user to
        // press Post.
        TwitterUtils.storeAccessToken(MainActivity.this, accessToken);
    }

    /**
     * 画面下にトーストでメッセージ表示(短い時間)
     *
     * @param text メッセージ
     */
    private void showToastShort(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 画面下にトーストでメッセージ表示(長い時間)
     *
     * @param text メッセージ
     */
    private void showToastLong(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Watcher and button listeners are attached before setText, so the default text already passes
     * through the counter.
     */
    private void twitterPrepare() {
        ConstraintLayout h = findViewById(R.id.twitterLayout);
        h.setVisibility(View.VISIBLE);
        final EditText editText = findViewById(R.id.editTxt);
        editText.requestFocus();

        txtChangedListener();
        btnClickListener();

        editText.setText("\n#e国宝 #emuseum");
        // 初期テキスト分を差し引いた残り文字数
        TextView txtStrLen = findViewById(R.id.txtStrLen);
        // The default text weighs 16: the newline, two '#', 'e', the space and 'emuseum' count 1
        // each and the two CJK characters 2 each, and (280-16)/2 = 132.
        txtStrLen.setText(String.valueOf(132));
        updateLang(Paper.book().read("langId"));

    }

    private void twitterPostPrepare() {
        // A new client is built and the access token reloaded on every post. If no token is
        // stored, the toast shows and the post is not sent.
        mTwitter = new AsyncTwitterFactory().getInstance();
        mTwitter.addListener(mListener);

        mTwitter.setOAuthConsumer(Property.TWITTER_CONSUMER_KEY, Property.TWITTER_CONSUMER_SECRET);

        AccessToken accessToken = TwitterUtils.loadAccessToken(this);
        if (accessToken == null) {
            showToastLong("error");
        } else {
            mTwitter.setOAuthAccessToken(accessToken);
        }

        // Created on the main thread before twitterPost sends anything, so mListener's posts have
        // a handler to run on.
        mHandler = new Handler();
    }

    /**
     * Any id other than en, zh or ko gets the Japanese labels.
     */
    private void updateLang(String langId){
        TextView txtBack = findViewById(R.id.btnBack);
        TextView txtShareTwitter = findViewById(R.id.txtShareTwitter);
        TextView txtPost = findViewById(R.id.btnPost);
        if(langId.equals("en")){
            txtBack.setText("Go back");

            txtShareTwitter.setText("Share on Twitter");

            txtPost.setText("Post");
        }else if(langId.equals("zh")){
            txtBack.setText("返回");

            txtShareTwitter.setText("阅览画面与Twitter共享");

            txtPost.setText("投稿");
        }else if(langId.equals("ko")){
            txtBack.setText("돌아가기");

            txtShareTwitter.setText("열람 화면을 트위터에 공유");

            txtPost.setText("트윗하기");
        }else{
            txtBack.setText("戻る");

            txtShareTwitter.setText("閲覧画面をTwitterで共有");

            txtPost.setText("投稿する");
        }

    }

    private void twitterPost() {
        EditText editText = findViewById(R.id.editTxt);
        String str = editText.getText().toString();
        StatusUpdate status = new StatusUpdate(str);
        // 画像　添付する場合
        final File FILES_DIR = getFilesDir();
        final File PICS_DIR = new File(FILES_DIR, "images");
        //画像の保存名を設定
        File pic = new File(PICS_DIR, "share" + ".png");
        // Attaches the share.png from the last capture; the result reaches mListener
        // asynchronously.
        status.setMedia(pic);
        mTwitter.updateStatus(status);
    }

    //ボタンタップ時
    private void btnClickListener() {
        // 戻るボタン
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back hides the panel but leaves twitterInitFlg set, so the draft survives until
                // the next open.
                ConstraintLayout h = findViewById(R.id.twitterLayout);
                h.setVisibility(View.INVISIBLE);
                hideKeyboard(getThis());
                visibleMenuIcon(IC_TWITTER);
                twitterOpenedFlg = 0;
            }
        });

        // 投稿ボタン
        Button btnPost = findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                twitterPostPrepare();
                // With no stored token, twitterPostPrepare shows the error toast and nothing is sent.
                if (TwitterUtils.hasAccessToken(getThis())) {
                    twitterPost();
                }
            }
        });
    }
    /**
     * Lets anonymous listeners pass the activity itself, since inside them this is the listener.
     */
    private MainActivity getThis(){
        return this;
    }
    /**
     * Runs after a post. Rebuilding the menu restores the Twitter item and initToolbar reattaches
     * the logo handler. Clearing twitterInitFlg makes the next open reset the draft to the default
     * hashtags.
     */
    private void twitterClose(){
        hideKeyboard(getThis());
        mMenuType = IC_TWITTER;
        invalidateOptionsMenu();
        Toolbar toolbar = findViewById(R.id.toolbar);
        String langId = Paper.book().read("langId");
        initToolbar(toolbar,langId);
        twitterInitFlg = 0;
        twitterOpenedFlg = 0;
        ConstraintLayout h = findViewById(R.id.twitterLayout);
        h.setVisibility(View.INVISIBLE);
    }

    private void txtChangedListener() {
        // Each panel setup replaces the previous watcher, so only one runs per edit.
        EditText editText = findViewById(R.id.editTxt);
        editText.removeTextChangedListener(mTextWatcher);
        mTextWatcher = new TextWatcher() {//文字入力に関するイベントを受け取る
            int customStrLen = 0;
            int customMaxLen = 280;
            int customRemain = 0;
            EditText editTxt = findViewById(R.id.editTxt);
            TextView textView = findViewById(R.id.txtStrLen);
            TextView textS = findViewById(R.id.start);

            @Override

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The weighted length is capped at 280 units. At zero or fewer units left, the
                // filter is pinned to the current character count so nothing more fits; otherwise
                // it allows 280 characters. For example, 140 kanji weigh 280, leave 0, and input
                // stops at 140 characters.
                customStrLen = getCustomStrLen(s.toString());
                customMaxLen = 280;
                customRemain = customMaxLen - customStrLen;
                if (customRemain <= 0) {
                    InputFilter[] inputFilters = {new InputFilter.LengthFilter(s.length())};
                    editTxt.setFilters(inputFilters);
                } else if (customRemain > 0) {
                    InputFilter[] inputFilters = {new InputFilter.LengthFilter(customMaxLen)};
                    editTxt.setFilters(inputFilters);
                }
                // Remaining units are halved with Java's truncation toward zero: 3 left shows 1,
                // and -1 shows 0.
                textView.setText(String.valueOf(customRemain / 2));
            }
        };
        editText.addTextChangedListener(mTextWatcher);
    }

    // 半角英数記号は1、それ以外は2として数える
    private int getCustomStrLen(String str) {
        if (str == null) {
            return 0;
        }
        int customLength = 0;
        // Counts per UTF-16 unit, so a character held as a surrogate pair weighs 4.
        for (int i = 0; i < str.length(); i++) {
            String charAt = str.substring(i, i + 1);
            if (checkAlphaNumSymbol(charAt)) {
                customLength += 1;
            } else {
                customLength += 2;
            }
        }
        return customLength;
    }

    //カスタムエラー処理用英数判定
    private static boolean checkAlphaNumSymbol(String val) {
        if (val == null || val.isEmpty()) {
            return false;
        }

        //改行判定追加
        Pattern p = Pattern.compile("[A-Za-z0-9 -~\n]");
        Matcher m = p.matcher(val);
        return m.matches();
    }
}
