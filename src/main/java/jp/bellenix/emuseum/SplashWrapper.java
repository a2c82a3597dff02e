/*
 * Picks a splash image by screen width and hides the splash layout three seconds later;
 * MainActivity calls onCreate once from its own onCreate.
 */
package jp.bellenix.emuseum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SplashWrapper {
    private MainActivity mainActivity;

    public SplashWrapper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onCreate() {
        // Width in dp picks the image: 1080px at density 2.625 is about 411dp and gets img_splash,
        // while 1600px at density 2.0 is 800dp and gets the sw600 variant.
        float width = px2dp(getDisplaySize(mainActivity).x, mainActivity);

        ImageView splashImage = mainActivity.findViewById(R.id.splash_image);
        int splashImageResId = R.mipmap.img_splash;
        if (width >= 600) {
            splashImageResId = R.mipmap.img_splash_sw600;
        }else {
            splashImageResId = R.mipmap.img_splash;
        }
        splashImage.setImageResource(splashImageResId);

        // Created on the main thread, so the delayed hide runs there too; the layout is looked up
        // when the Runnable is built, not when it runs.
        Handler handler = new Handler();
        final int DELAY_MILLIS = 3000;
        handler.postDelayed(new Runnable() {
            LinearLayout splashLayout = mainActivity.findViewById(R.id.splashLayout);

            public void run() {
                splashLayout.setVisibility(View.GONE);
            }
        }, DELAY_MILLIS);
    }

    private Point getDisplaySize(Activity activity) {
        Display dis = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        return point;
    }

    private float px2dp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }
}
