/*
 * Fetches a story for a link on a background thread and reports the outcome to the activity that
 * started it. The originalCall code picks the class the activity reference is cast to: 1 means
 * MainActivity, 2 or 3 mean ServiceCatchActivity. onPreExecute turns that activity's loading state
 * on, and doInBackground fills mSi. onPostExecute then turns loading off or, for codes 1 and 2,
 * passes on a story that has media.
 */
package com.lordeLio.tumblrdownloader.Async;

import android.app.Activity;
import android.os.AsyncTask;

import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.Activity.ServiceCatchActivity;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Debug;
import com.lordeLio.tumblrdownloader.Util.StoryInfo;
import com.lordeLio.tumblrdownloader.Util.Util;

import java.net.URL;

public class DownloadStory extends AsyncTask<URL, Integer, Long> {

    /**
     * Written on the background thread in doInBackground and read in onPostExecute; null means the
     * fetch returned nothing.
     */
    StoryInfo mSi = null;
    String mLink = "";
    Activity mActivity = null;
    int mOriginalCall = 1;

    //original call:
    // 1) MainActivity
    // 2) ServiceCatchActivity, story is prepared and saved
    // 3) ServiceCatchActivity, loading state only
    public DownloadStory(Activity act, String link, int originalCall) {

        mActivity = act;
        mLink = link;
        mOriginalCall = originalCall;

    }

    protected Long doInBackground(URL... urls) {

        // The result is always 0, so the outcome is carried by mSi rather than by this value.
        long result = 0;

        //getting story
        mSi = Util.GetStory(mActivity, mLink);
        if (mSi != null)
            mSi.dumpStory();

        return result;

    }

    protected void onCancelled() {

        Debug.e("DownloadStory", "task canceled");
    }

    @Override
    protected void onPreExecute() {

        // Any code other than 1 is cast to ServiceCatchActivity, so the activity passed in must
        // match the code or the cast throws.
        if (mOriginalCall == 1)
            ((MainActivity) mActivity).setOnLoading(true);
        else
            ((ServiceCatchActivity) mActivity).setOnLoading(true);

    }

    protected void onPostExecute(Long result) {

        // A cancelled task returns here without resetting the activity's loading state.
        if (isCancelled()) {

            Debug.e("DownloadStory", "onPostExecute return");
            return;
        } else {
            if (mSi == null) {
                Util.showToast(mActivity, mActivity.getString(R.string.error));

                //resetting the enabler
                if (mOriginalCall == 1) ((MainActivity) mActivity).setOnLoading(false);
                if (mOriginalCall == 2 || mOriginalCall == 3)
                    ((ServiceCatchActivity) mActivity).setOnLoading(false);


            } else if ((mSi.videoHQ == null || mSi.videoHQ.equals("")) && (mSi.photoHQ == null || mSi.photoHQ.equals("")) && (mSi.audioUrl == null || mSi.audioUrl.equals(""))) {
                Util.showToast(mActivity, mActivity.getString(R.string.unavailable_private_content));

                //resetting the enabler
                if (mOriginalCall == 1) ((MainActivity) mActivity).setOnLoading(false);
                if (mOriginalCall == 2 || mOriginalCall == 3)
                    ((ServiceCatchActivity) mActivity).setOnLoading(false);

            } else {
                if (mOriginalCall == 1) {
                    //adding the story in the main activity
                    ((MainActivity) mActivity).AddStoryInBeginning(mSi);
                    //resetting the enabler
                    ((MainActivity) mActivity).setOnLoading(false);
                } else if (mOriginalCall == 2) {
                    //resetting the enabler
                    ((ServiceCatchActivity) mActivity).setOnLoading(false);
                    //preparing the story
                    ((ServiceCatchActivity) mActivity).prepare(mSi);
                    //Saving story
                    Util.AddAndSaveStory(mSi);
                }
            }


        }
    }
}
