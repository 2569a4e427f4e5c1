/*
 * Plain holder filled by Util.GetStory, whose media flags mirror which URLs were found on the
 * page.
 */
package com.lordeLio.tumblrdownloader.Util;

import java.io.Serializable;

/**
 * One loaded post. Stored lists are written with Java serialization.
 */
public class StoryInfo implements Serializable {

    /**
     * Util.GetStory sets this to true on every post it builds.
     */
    public boolean isStory = false;
    public boolean isVideo = false;
    public boolean isAudio = false;
    public String videoHQ;
    public String photoHQ;
    public String audioUrl;
    public String caption;
    public String username;

    /**
     * Logs the username, the media URLs and the caption at debug level.
     */
    public void dumpStory() {
        Debug.d("StoryInfo", username + " photo " + photoHQ + " video " + videoHQ + " audio " + audioUrl + " caption " + caption);
    }
}
