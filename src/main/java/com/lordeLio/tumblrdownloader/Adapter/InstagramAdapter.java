/*
 * Binds StoryInfo entries to card views in a RecyclerView and wires each card's save, share and
 * delete buttons. onBindViewHolder resets the recycled card and stores the list position in the
 * tags of the buttons and the picture. It then shows a photo, a video with a preview image, or the
 * audio drawable, and the click handlers later read the position tag back to find the StoryInfo.
 * Photo saves either download the URL with AsyncHttpClient (saveFile) or take the bitmap already
 * on screen (saveImage), while video and audio go to the DownloadProgress activity. The single
 * mFirstTime field is shared by the video touch listener and the picture click listener of every
 * card.
 */
package com.lordeLio.tumblrdownloader.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lordeLio.tumblrdownloader.Activity.DownloadProgress;
import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.Activity.SingleTouchImageViewActivity;
import com.lordeLio.tumblrdownloader.Async.SampleSaver;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Debug;
import com.lordeLio.tumblrdownloader.Util.ImageUtil;
import com.lordeLio.tumblrdownloader.Util.StoryInfo;
import com.lordeLio.tumblrdownloader.Util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InstagramAdapter extends RecyclerView.Adapter<InstagramAdapter.InstagramViewHolder> {

    /**
     * Positions read from view tags index into this list, so it must still hold the same entries
     * at those positions when a button is pressed.
     */
    private List<StoryInfo> storyList;
    Activity mActivity;
    private int lastPosition = -1;
    /**
     * Set to 0 when a tap on the video pauses it, and back to 1 after any picture click; while it
     * is 0, a picture click does not restart the video.
     */
    int mFirstTime = 1;

    public InstagramAdapter(Activity act, List<StoryInfo> storyList) {
        this.storyList = storyList;
        this.mActivity = act;
    }

    @Override
    public int getItemCount() {
        return storyList.size();
    }

    @Override
    public void onBindViewHolder(final InstagramViewHolder contactViewHolder, final int position) {

        StoryInfo si = storyList.get(position);

        // reset the recycled card before binding
        contactViewHolder.cleanCard(mActivity);

        // Diagnostic check only: if the picture still holds a recycled bitmap after cleanCard, a
        // toast reports it, and binding continues either way.
        if (contactViewHolder.inst_picture.getDrawable() != null)
            if (((BitmapDrawable) contactViewHolder.inst_picture.getDrawable()).getBitmap().isRecycled())
                Util.showToast(mActivity, "error isRecycled inst_picture");

        // Non-story entries hide the whole widget frame and get no media or tags here; only the
        // action listeners below are set for them.
        if (si.isStory) {
            contactViewHolder.widget_frame.setVisibility(View.VISIBLE);
            // Every control gets the same position tag, and the listeners look the item up through
            // it when clicked rather than keeping the position.
            contactViewHolder.mSave.setTag(position);
            contactViewHolder.inst_picture.setTag(position);
            contactViewHolder.mShare.setTag(position);
            contactViewHolder.mDelete.setTag(position);
            contactViewHolder.inst_video.setVisibility(View.GONE);

            if (si.isVideo) {

                // The loading bitmap fills the picture until the preview arrives, and saveImage
                // refuses to save while it is still shown.
                Util.setLoadingBitmap(mActivity, contactViewHolder.inst_picture);
                // set height
                contactViewHolder.inst_video.getLayoutParams().height = Util.getScreenWidth(mActivity) * 4 / 3;

                Uri uri = Uri.parse(si.videoHQ);
                // The video is only prepared here; playback starts from the listeners that
                // setListener attaches.
                contactViewHolder.inst_video.setVideoURI(uri);
                setListener(contactViewHolder);

                // load video image preview
                ImageUtil.getImageLoader(mActivity).loadImage(si.photoHQ, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // the card may show another item by now
                        if ((int) contactViewHolder.inst_picture.getTag() == position)
                            contactViewHolder.inst_picture.setImageBitmap(Util.getThumbnail(mActivity, loadedImage));
                    }
                });
            } else if (si.isAudio) {
                // Audio entries have no picture, so the card shows the fixed audio drawable.
                contactViewHolder.inst_picture.setImageResource(R.drawable.audio);
                setListener(contactViewHolder);
            } else {
                // Photos load the HQ URL directly into the picture view through ImageUtil.
                ImageUtil.loadImage(mActivity, contactViewHolder.inst_picture, si.photoHQ, true);
                setListener(contactViewHolder);
            }
        } else {
            contactViewHolder.widget_frame.setVisibility(View.GONE);
        }

        // Action listeners are set on every bind, story or not, and each bind replaces the
        // previous ones.
        setActionListener(contactViewHolder);
    }


    /**
     * Sets the save, share and delete handlers, each of which reads the position from a button tag
     * at click time.
     */
    private void setActionListener(final InstagramViewHolder contactViewHolder) {

        contactViewHolder.mSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Debug.e("leo", "clicked");
                int position = (int) contactViewHolder.mSave.getTag();
                StoryInfo si = storyList.get(position);

                // Video and audio are downloaded by DownloadProgress from the path extra, while a
                // photo is fetched here by saveFile from its HQ URL.
                if (si.isVideo || si.isAudio) {

                    Debug.e("leo", si.isVideo + " " + si.isAudio);
                    Intent intent = new Intent(mActivity, DownloadProgress.class);

                    if (si.isAudio) {
                        Debug.e("audio", si.isVideo + " " + si.isAudio);
                        intent.putExtra("path", si.audioUrl);
                    }

                    // If an entry is both video and audio, this second putExtra overwrites path,
                    // so the video URL is the one used.
                    if (si.isVideo) {
                        Debug.e("video", si.isVideo + " " + si.isAudio);
                        intent.putExtra("path", si.videoHQ);
                    }

                    intent.putExtra("caption", si.caption);
                    mActivity.startActivity(intent);

                } else {
                    // Both flags false marks a plain save rather than a share or repost, and these
                    // values are passed on to SampleSaver or to the GIF copy.
                    saveFile(false, false, si.caption, si.username, si.photoHQ);
                }
            }
        });

        contactViewHolder.mShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = (int) contactViewHolder.mSave.getTag();
                StoryInfo si = storyList.get(position);

                // Video reposts and audio shares go through DownloadProgress. A photo saves the
                // bitmap currently shown, which must have finished loading.
                if (si.isVideo || si.isAudio) {

                    Intent intent = new Intent(mActivity, DownloadProgress.class);
                    // The extra name differs by type, repost for video and share for audio, and
                    // both carry the same literal value.
                    intent.putExtra("path", si.isVideo ? si.videoHQ : si.audioUrl);
                    intent.putExtra(si.isVideo ? "repost" : "share", "yess");
                    intent.putExtra("caption", si.caption);
                    intent.putExtra("username", si.username);
                    mActivity.startActivity(intent);

                } else {
                    // The bitmap already on screen is saved with spyMode true and repost false.
                    saveImage(true, false, contactViewHolder, si.caption, si.username);
                }
            }
        });

        contactViewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open dialog
                new MaterialDialog.Builder(mActivity)
                        .content(R.string.ask_delete)
                        .contentColorRes(R.color.third)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.no)
                        .positiveColorRes(R.color.primary)
                        .negativeColorRes(R.color.primary)
                        .callback(new MaterialDialog.ButtonCallback() {
                                                                 @Override
                                                                 public void onPositive(MaterialDialog dialog) {
                                                                     // The position is read when OK is pressed, not when
                                                                     // the dialog opens. mActivity must be a
                                                                     // MainActivity, or the cast throws
                                                                     // ClassCastException.
                                                                     int position = (int) contactViewHolder.mDelete.getTag();
                                                                     ((MainActivity) mActivity).RemoveStory(position);
                                                                 }

                                                                 @Override
                                                                 public void onNegative(MaterialDialog dialog) {
                                                                 }
                                                             }

                ).show();
            }
        });

    }

    /**
     * Attaches play/pause handling to the video and the tap action to the picture; it is called
     * only for story cards, after their media is set up.
     */
    void setListener(final InstagramViewHolder contactViewHolder) {

        // Each tap, on its up event, toggles between playing and paused, swapping which of
        // picture and video is visible. Returning false lets the event continue to the
        // VideoView's own handling.
        contactViewHolder.inst_video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                if (contactViewHolder.inst_video.isPlaying()) {
                    contactViewHolder.inst_video.pause();
                    contactViewHolder.inst_picture.setVisibility(View.VISIBLE);
                    contactViewHolder.inst_video.setVisibility(View.GONE);
                    mFirstTime = 0;
                } else {
                    contactViewHolder.inst_video.start();
                    contactViewHolder.inst_picture.setVisibility(View.GONE);
                    contactViewHolder.inst_video.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        contactViewHolder.inst_picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(
                    View v) {
                int position = (int) contactViewHolder.inst_picture.getTag();
                StoryInfo si = storyList.get(position);

                if (si.isVideo) {
                    // A stopped video starts only when mFirstTime is not 0. Right after a pause
                    // from the touch handler the flag is 0, so that click only resets it, and the
                    // next click plays the video.
                    if (!contactViewHolder.inst_video.isPlaying() && mFirstTime != 0) {
                        contactViewHolder.inst_video.start();
                        contactViewHolder.inst_picture.setVisibility(View.GONE);
                        contactViewHolder.inst_video.setVisibility(View.VISIBLE);
                    }
                } else if (si.isAudio) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);


                    intent.setDataAndType(Uri.parse(si.audioUrl), "audio/*");
                    mActivity.startActivity(intent);
                } else {
                    // A photo opens the zoomable single-image activity with its HQ URL.
                    Intent intent = new Intent(mActivity, SingleTouchImageViewActivity.class);

                    intent.putExtra("url", si.photoHQ);
                    mActivity.startActivity(intent);


                }

                mFirstTime = 1;
            }
        });


    }

    /**
     * Returns the bitmap behind the view's drawable, or null when there is no drawable or it holds
     * no bitmap; the drawable must be a BitmapDrawable for the cast to succeed.
     */
    public static Bitmap getBitmap(ImageView im) {
        return im.getDrawable() != null && ((BitmapDrawable) im.getDrawable()).getBitmap() != null ? ((BitmapDrawable) im.getDrawable()).getBitmap() : null;
    }

    /**
     * Saves what the picture view currently shows instead of downloading again, and passes the
     * bitmap to SampleSaver under a timestamped name.
     */
    private void saveImage(boolean spyMode, boolean repost, final InstagramViewHolder contactViewHolder, String caption, String username) {

        Bitmap bitmapInsta = getBitmap(contactViewHolder.inst_picture);

        // until the picture has loaded, the card shows the loading bitmap
        if (bitmapInsta != null && bitmapInsta != Util.mLoadingBitmap) {

            contactViewHolder.inst_picture.buildDrawingCache();

            // Uses the pattern yyyyMMdd_HHmmss plus TILoader in the default time zone, so two
            // saves within the same second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
            timeStamp = timeStamp + "TILoader";

            SampleSaver sm = new SampleSaver(mActivity, bitmapInsta, timeStamp, spyMode, repost, caption, 2, username);
            sm.execute(0);

        } else {
            Util.showToast(mActivity, mActivity.getString(R.string.wait_media));
        }
    }

    /**
     * Downloads url to a temporary file under an indeterminate progress dialog, then keeps it as a
     * still or a GIF according to the URL text. spyMode, repost, caption and username reach only
     * SampleSaver.
     */
    private void saveFile(final boolean spyMode, final boolean repost, final String caption, final String username, final String url) {

        Debug.e("saveFile", "save file called");

        final ProgressDialog dialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.downloading), true);
        dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new FileAsyncHttpResponseHandler(mActivity) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The dialog is dismissed before any toast on both the failure and success paths,
                // so it does not stay up after the request ends.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                Util.showToast(mActivity, mActivity.getString(R.string.error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Util.getFileName gives the base name; the GIF branch appends .gif to it, and
                // stills pass it to SampleSaver as is.
                String timeStamp = Util.getFileName();

                // The type is chosen by a substring anywhere in the lowercased URL. Stills are
                // decoded and saved again through SampleSaver. GIFs are copied byte for byte,
                // since BitmapFactory would keep only one frame. Any other URL saves nothing and
                // shows the error message.
                if (url.toLowerCase().contains("jpg") || url.toLowerCase().contains("png") || url.toLowerCase().contains("jpeg")) {

                    // A URL such as .../post.png matches here, and so would .../anim.gif?x=jpg,
                    // because any of the three substrings is enough and this test runs before the
                    // gif test.
                    String filePath = file.getPath();
                    // decodeFile returns null for data it cannot decode, which leads to the error
                    // toast below.
                    Bitmap bitmapInsta = BitmapFactory.decodeFile(filePath);

                    if (bitmapInsta != null) {
                        SampleSaver sm = new SampleSaver(mActivity, bitmapInsta, timeStamp, spyMode, repost, caption, 2, username);
                        sm.execute(0);
                    } else {
                        Util.showToast(mActivity, mActivity.getString(R.string.error));
                    }

                } else if (url.toLowerCase().contains("gif")) {
                    String filename = timeStamp + ".gif";
                    // Util.getAppDataPath must end with a separator, because moveFile and the
                    // toast both join it to the name by plain concatenation.
                    if (moveFile(file.getPath(), filename, Util.getAppDataPath()))
                        Util.showToast(mActivity, mActivity.getString(R.string.media_saved) + " " + Util.getAppDataPath() + filename);
                    else
                        Util.showToast(mActivity, mActivity.getString(R.string.error));
                } else {
                    Util.showToast(mActivity, mActivity.getString(R.string.error));
                }
            }
        });
    }

    /**
     * Copies the file and leaves the source in place. outputPath and name are joined by plain
     * concatenation, so outputPath needs a trailing separator. Errors are logged and give false.
     */
    private boolean moveFile(String inputPath, String name, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // output throws FileNotFoundException and the method returns false.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath + name);

            // Copies in 1024-byte chunks until read returns -1. A 3000-byte file takes reads of
            // 1024, 1024 and 952 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();
            return true;

        } catch (FileNotFoundException fnfe1) {
            // Both catches only log the message, so the caller sees false and shows the error
            // toast.
            Debug.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Debug.e("tag", e.getMessage());
        }
        return false;
    }


    @Override
    public InstagramViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent and attachToRoot false gives the card the RecyclerView's
        // layout params without adding it, because RecyclerView attaches it itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_layout, viewGroup, false);

        return new InstagramViewHolder(itemView, mActivity);
    }

    /**
     * Holds the card's views, looked up once per inflation, so binding does not search the view
     * tree again.
     */
    public static class InstagramViewHolder extends RecyclerView.ViewHolder {
        protected ImageView inst_picture;
        protected VideoView inst_video;
        protected ImageView inst_user_icon;
        LinearLayout widget_frame;

        ImageButton mSave;
        ImageButton mShare;
        ImageButton mDelete;

        boolean mAuthorState = false;
        LinearLayout mAuthorlayout;
        int mStyleAuthor = 1;
        int mPositionAuthor = 7;

        public InstagramViewHolder(View v, Activity act) {
            super(v);
            inst_picture = v.findViewById(R.id.inst_picture);
            inst_video = v.findViewById(R.id.inst_video);
            inst_user_icon = v.findViewById(R.id.inst_user_icon);

            widget_frame = v.findViewById(R.id.widget_frame);

            mSave = v.findViewById(R.id.save);
            mShare = v.findViewById(R.id.share);
            mDelete = v.findViewById(R.id.delete);

        }

        /**
         * Performs the same reset as cleanCard.
         */
        public void recycleView(Activity act) {

            inst_picture.setImageDrawable(null);
            Util.setLoadingBitmap(act, inst_picture);
            inst_picture.setOnClickListener(null);
            inst_picture.setOnTouchListener(null);
            inst_picture.setVisibility(View.VISIBLE);

            inst_video.setVideoURI(Uri.EMPTY);
            inst_video.setOnClickListener(null);
            inst_video.setOnTouchListener(null);
            inst_video.setVisibility(View.GONE);

        }


        /**
         * Returns the card to its unbound look: loading bitmap in the picture, video cleared with
         * Uri.EMPTY and hidden, and click and touch listeners removed so the previous item's
         * handlers cannot fire.
         */
        public void cleanCard(Activity act) {
            // The drawable is cleared before the loading bitmap is set, so the view drops the
            // previous item's image.
            inst_picture.setImageDrawable(null);
            Util.setLoadingBitmap(act, inst_picture);
            inst_picture.setOnClickListener(null);
            inst_picture.setOnTouchListener(null);
            inst_picture.setVisibility(View.VISIBLE);

            inst_video.setVideoURI(Uri.EMPTY);
            inst_video.setOnClickListener(null);
            inst_video.setOnTouchListener(null);
            inst_video.setVisibility(View.GONE);
        }
    }
}
