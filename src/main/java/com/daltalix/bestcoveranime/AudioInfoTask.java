/*
 * Probes a remote URL with MediaMetadataRetriever on the task's background thread; nothing is read
 * from it beyond whether the source opens.
 */
package com.daltalix.bestcoveranime;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that a remote audio file can be read as media. A file has no station info, so success
 * hands ShoutcastInfo.empty() to the callback and the screen shows the track's own title and
 * description; a file that cannot be read ends in onError().
 */
public class AudioInfoTask extends MetadataTask<String> {
    public AudioInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header overload is the one for network URLs, and the empty map adds no request
            // headers. A source that cannot be opened throws a RuntimeException, caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
