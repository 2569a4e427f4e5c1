/*
 * Builds its layout in code: the photo fills the screen above one button. Pressing the button
 * hands the bitmap now in the view to SampleSaver, with the caption and username from the intent.
 * setImageSaved always asks Util.onImageSaved to share, so every successful save leads on to a
 * share.
 */
package com.lordeLio.tumblrdownloader.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordeLio.tumblrdownloader.Adapter.InstagramAdapter;
import com.lordeLio.tumblrdownloader.Async.SampleSaver;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.ImageUtil;
import com.lordeLio.tumblrdownloader.Util.Util;

/**
 * Shows the photo at extra "url"; its button saves the photo and reposts it with the caption.
 */
public class RepostActivity extends Activity implements View.OnClickListener {

    ImageView mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPicture = new ImageView(this);
        // Height 0 with weight 1 makes the picture take all the room the button leaves.
        layout.addView(mPicture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button repost = new Button(this);
        repost.setText(R.string.repost);
        repost.setOnClickListener(this);
        layout.addView(repost);
        setContentView(layout);

        ImageUtil.loadImage(this, mPicture, getIntent().getStringExtra("url"), true);
    }

    @Override
    public void onClick(View v) {
        new SampleSaver(this, InstagramAdapter.getBitmap(mPicture), Util.getFileName(),
                false, true, getIntent().getStringExtra("caption"), 1, getIntent().getStringExtra("username")).execute(0);
    }

    public void setImageSaved(boolean saved, String path, boolean spyMode, boolean repost, String caption) {
        // spyMode is ignored and true is passed in its place, unlike in MainActivity.
        Util.onImageSaved(this, saved, path, true, caption, repost);
    }

    public void ShowMessageSaved(String message) {
        Util.showToast(this, message);
    }
}
