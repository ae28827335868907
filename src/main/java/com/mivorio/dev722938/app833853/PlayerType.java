/*
 * A single-value enum, so STREAM is the only player type.
 */
package com.mivorio.dev722938.app833853;

/** The kind of player the user picked (PodcastPreferences). */
public enum PlayerType {
    STREAM
}
