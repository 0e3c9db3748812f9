package com.dorsara.libsldp;

/**
 * Settings of an sldp://, sldps://, ws:// or wss:// stream. The defaults match those StreamConfig
 * uses for the other transports.
 */
public class SldpConfig {
    public String uri;
    public SldpPlayer.ABR_MODE abrMode = SldpPlayer.ABR_MODE.MANUAL;
    public SldpPlayer.Size initialResolution;
    public int offsetMs;
    /** Bits per second; 0 or less means no preference. */
    public int preferredBitrate = 65000;
    public SldpPlayer.Size resolutionLimit;
    public boolean steady;
}
