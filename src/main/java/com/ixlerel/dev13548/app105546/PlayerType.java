package com.ixlerel.dev13548.app105546;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only value, so every player screen streams its tracks.
     */
    STREAM
}
