/*
 * Holds the Twitter OAuth consumer credentials, the custom-scheme callback that brings the OAuth
 * redirect back, and the site root that WebView URLs build on.
 */
package jp.bellenix.emuseum;

public class Property {

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; // Twitterで登録した時に貰える Consumer key
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; // Twitterで登録。これは秘密にすべきかも。
    public static final String TWITTER_CALLBACK_URL = "callback://android"; // 独自スキーム

    // 接続先
    public final static String ACCESS_URL = "https://emuseum.nich.go.jp/";

}
