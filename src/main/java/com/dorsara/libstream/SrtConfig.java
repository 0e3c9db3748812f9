package com.dorsara.libstream;

/**
 * Settings of one SRT connection; createConnection rejects it without a host or with a port
 * outside 1 to 65535.
 */
public class SrtConfig {
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public String host;
    public int port;
    /**
     * 0 caller, 1 listener, 2 rendezvous.
     */
    public int connectMode;
    /**
     * Encryption is on for 10 to 79 characters.
     */
    public String passphrase;
    /**
     * 16, 24 or 32.
     */
    public int pbkeylen = 16;
    public int latency = 2000;
    public int maxbw;
    public String streamid;
    public int retransmitalgo;
}
