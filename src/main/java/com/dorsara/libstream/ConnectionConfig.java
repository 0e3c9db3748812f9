package com.dorsara.libstream;

/**
 * An rtmp(s):// or rtsp(s):// destination. username/password may also come in the URI's user
 * info; auth picks the RTMP login scheme.
 */
public class ConnectionConfig {
    public String uri;
    /**
     * Which tracks this destination receives.
     */
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public Streamer.AUTH auth = Streamer.AUTH.DEFAULT;
    public String username;
    public String password;
}
