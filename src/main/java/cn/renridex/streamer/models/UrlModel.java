// One stream target in the config server's answer (see ResponseModel), as JSON:
//   {"type": "camera" | "ctalkback" | "dtalkback",
//    "mode": "publish" | "request",
//    "number": 1,                                  (camera number; the app names the row "1号机")
//    "url": "srt://host:port?streamid=...",        (the part after "?streamid=" becomes the stream id)
//    "active": true}
package cn.renridex.streamer.models;

/**
 * Gson fills the fields by their JSON keys; a missing number or active reads as 0 or false.
 */
public class UrlModel {
    private String type;
    private String mode;
    private int number;
    private String url;
    private boolean active;

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public boolean getActive() {
        return active;
    }
}
