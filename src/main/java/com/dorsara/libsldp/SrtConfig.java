package com.dorsara.libsldp;

/**
 * Settings of an SRT stream to receive. connectMode: 0 caller, 1 listener, 2 rendezvous. The
 * passphrase is used only when it has 10 to 64 characters and pbkeylen is 16, 24 or 32. maxbw is in
 * bytes per second (0 relative to the input rate, -1 unlimited).
 */
public class SrtConfig {
    public String host;
    public int port;
    public int connectMode;
    public int latency;
    public int pbkeylen;
    public String passphrase;
    public int maxbw;
    public String streamid;
}
