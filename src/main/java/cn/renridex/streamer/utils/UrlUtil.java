/*
 * Splits a stream address at "?streamid=" into url and streamid, so "a?streamid=b" gives url "a"
 * and streamid "b"; without the marker streamid stays null.
 */
package cn.renridex.streamer.utils;

public class UrlUtil {
    public String url;
    public String streamid;

    public UrlUtil(String url) {
        if(url.contains("?streamid=")) {
            String[] parts = url.split("\\?streamid=", -1);
            this.url = parts[0];
            this.streamid = parts[1];
        } else {
            this.url = url;
        }
    }

}
