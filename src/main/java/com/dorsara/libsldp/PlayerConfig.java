package com.dorsara.libsldp;

/**
 * Player settings shared by every transport: which tracks to play, how much media to buffer before
 * playback starts, how long data may stall before playback fails with NO_DATA, and whether
 * MediaSync may be used.
 */
public class PlayerConfig {
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;
    /**
     * Both times are in milliseconds: half a second of buffering, five seconds of stall.
     */
    public int bufferingMs = 500;
    public int thresholdMs = 5000;
    public boolean disableMediaSyncApi;
}
