package com.dorsara.libstream;

public class RistConfig {
    // The ordinal is stored with each connection: append only.
    public enum RIST_PROFILE {
        SIMPLE,
        MAIN
    }

    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    /**
     * rist://host:port, its query may carry secret and aes-type.
     */
    public String uri;
    /**
     * Defaults to MAIN; SIMPLE has ordinal 0 and MAIN ordinal 1.
     */
    public RIST_PROFILE profile = RIST_PROFILE.MAIN;
}
