/*
 * Shows one picture filling the screen: the image view is the whole content, and it loads the
 * intent's url through ImageUtil with caching on.
 */
package com.lordeLio.tumblrdownloader.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lordeLio.tumblrdownloader.Util.ImageUtil;

/**
 * The photo at extra "url", full screen.
 */
public class SingleTouchImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        setContentView(image);
        ImageUtil.loadImage(this, image, getIntent().getStringExtra("url"), true);
    }
}
