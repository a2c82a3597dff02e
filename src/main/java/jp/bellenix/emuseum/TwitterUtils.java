package jp.bellenix.emuseum;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter client for OAuth authorization and the access token kept on the device.
 */
public class TwitterUtils {
    private static final String PREF_NAME = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    /**
     * Twitterインスタンスを取得(Consumer keyとsecretのみ設定)
     */
    public static Twitter getTwitterInstanceExceptAccessToken(Context context) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(Property.TWITTER_CONSUMER_KEY, Property.TWITTER_CONSUMER_SECRET);
        return twitter;
    }

    /**
     * アクセストークンを端末に保存
     */
    public static void storeAccessToken(Context context, AccessToken accessToken) {
        getPreferences(context).edit()
                .putString(TOKEN, accessToken.getToken())
                .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                .apply();
    }

    /**
     * 保存したアクセストークンを読み込む。無ければnull
     */
    public static AccessToken loadAccessToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String token = preferences.getString(TOKEN, null);
        String tokenSecret = preferences.getString(TOKEN_SECRET, null);
        if (token == null || tokenSecret == null) {
            return null;
        }
        return new AccessToken(token, tokenSecret);
    }

    public static boolean hasAccessToken(Context context) {
        return loadAccessToken(context) != null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
