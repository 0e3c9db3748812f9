/*
 * Plain mutable holder for one stream's connection and authentication settings, with no behaviour
 * or validation.
 */
package com.dorsara.libstream;

class StreamConfig {
    Streamer.MODE mode;
    boolean secure;
    String url;
    String host;
    int port;
    String app;
    String name;
    String query;
    String username;
    String password;
    String key;
    Streamer.AUTH authType;
    String token;
    String path;
}
