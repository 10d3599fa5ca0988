package com.daltalix.bestcoveranime;

/**
 * How tracks are played. The screens ask the preferences for it in onStart.
 */
public enum PlayerType
{
    /**
     * Played by AudioService while the file or stream arrives.
     */
    STREAM
}
