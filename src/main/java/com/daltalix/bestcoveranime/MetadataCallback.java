package com.daltalix.bestcoveranime;

/**
 * Receives the result of a {@link MetadataTask} on the main thread.
 */
public interface MetadataCallback {
    /**
     * @param info The station info of a live stream; ShoutcastInfo.empty() for a file or asset,
     *             which has no station info
     */
    void onMetadata(ShoutcastInfo info);

    /**
     * The info could not be read.
     */
    void onError();
}
