/*
 * Gathers the settings for one stream into a single object. Each constructor first copies the
 * player-wide settings from PlayerConfig, then adds a plain URI, SLDP options or SRT connection
 * details. Defaults (manual ABR, preferred bitrate 65000) stay unless the SldpConfig constructor
 * overwrites them. toString renders the settings as semicolon-separated lines.
 */
package com.dorsara.libsldp;

import java.net.URI;
import java.net.URISyntaxException;

/** @hide */

class StreamConfig {
    String uri;
    SldpPlayer.MODE mode;
    int bufferingMs;
    int thresholdMs;
    boolean disableMediaSyncApi;
    SldpPlayer.ABR_MODE abrMode = SldpPlayer.ABR_MODE.MANUAL;
    SldpPlayer.Size initialResolution;
    int offsetMs;
    int preferredBitrate = 65000;
    SldpPlayer.Size resolutionLimit;
    boolean steady;

    SrtConfig srtConfig;

    @Override
    public String toString() {
        String result =
                "uri=" + uri + "\n" +
                "mode=" + mode + ";" +
                "buffering=" + bufferingMs + ";" +
                "threshold=" + thresholdMs + ";" +
                "disableMediaSyncApi=" + disableMediaSyncApi + "\n" +
                "offset=" + offsetMs + ";" +
                "abrMode=" + abrMode + ";" +
                "steady=" + steady + ";" +
                "initialResolution=" + initialResolution + ";" +
                "resolutionLimit=" + resolutionLimit + ";" +
                "preferredBitrate=" + preferredBitrate;
        // Only configs built from an SrtConfig get this extra line; the other constructors leave
        // srtConfig null.
        if (srtConfig != null) {
            result += "\nhost=" + srtConfig.host + ";" +
                    "port=" + srtConfig.port + ";" +
                    "passphrase=" + srtConfig.passphrase + ";" +
                    "pbkeylen=" + srtConfig.pbkeylen + ";" +
                    "latency=" + srtConfig.latency + ";" +
                    "maxbw=" + srtConfig.maxbw + ";" +
                    "streaimd=" + srtConfig.streamid;
        }
        return result;
    }

    /**
     * The other constructors delegate here first, so the shared player values are set before any
     * source-specific ones.
     */
    StreamConfig(PlayerConfig playerConfig) {
        this.mode = playerConfig.mode;
        this.bufferingMs = playerConfig.bufferingMs;
        this.thresholdMs = playerConfig.thresholdMs;
        this.disableMediaSyncApi = playerConfig.disableMediaSyncApi;
    }

    StreamConfig(PlayerConfig playerConfig, String uri) {
        this(playerConfig);
        this.uri = uri;
    }

    StreamConfig(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        this(playerConfig);
        this.uri = sldpConfig.uri;
        this.abrMode = sldpConfig.abrMode;
        this.initialResolution = sldpConfig.initialResolution;
        this.offsetMs = sldpConfig.offsetMs;
        this.preferredBitrate = sldpConfig.preferredBitrate;
        this.resolutionLimit = sldpConfig.resolutionLimit;
        this.steady = sldpConfig.steady;
    }

    StreamConfig(PlayerConfig playerConfig, SrtConfig srtConfig) {
        this(playerConfig);
        try {
            this.uri = (new URI("srt", null, srtConfig.host, srtConfig.port, null, null, null)).toString();
        } catch (URISyntaxException e) {
            /*ok*/
        }
        this.srtConfig = srtConfig;
    }
}
