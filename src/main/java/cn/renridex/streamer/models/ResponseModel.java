// The config server's answer to POST /api/url/urls (form: code, type[], mode[]) and
// /api/org_code/urls (form: auth_code, source), read with Gson, as JSON:
//   success: {"success": true, "orgName": "...", "authCode": "123456", "data": [UrlModel, ...]}
//   failure: {"success": false, "message": "text shown to the user"}
// The body is read whatever the HTTP status, so a failure may come with any status.
package cn.renridex.streamer.models;

import java.util.ArrayList;

/**
 * Gson fills the fields by their JSON keys, so renaming one stops its key being read. A failure
 * sets only success and message.
 */
public class ResponseModel {
    private boolean success;
    private String message;
    private String orgName;
    private String authCode;
    private ArrayList<UrlModel> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Null on a failure, or when the key is missing.
     */
    public ArrayList<UrlModel> getData() {
        return data;
    }
}
