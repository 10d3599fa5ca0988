/*
 * Runs one asset through MediaMetadataRetriever as a readability probe on the task's background
 * thread. The result is only success or failure, since no metadata is read back.
 */
package com.daltalix.bestcoveranime;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset can be read as media, then closes its descriptor. An asset has no station
 * info, so success hands ShoutcastInfo.empty() to the callback and the screen shows the track's
 * own title and description; an asset that cannot be read ends in onError().
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    public AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor of an asset may cover a larger shared file, so the offset and length
            // pick out the asset's own bytes.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                    assets[0].getLength());
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                // The task owns the descriptor and closes it here on both paths, so the caller
                // must not use it afterwards.
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
