/*
 * Plain holder for the update-check reply, with public field names that match the JSON keys,
 * capitals included, read by CustomUpdateParser.
 */
package cn.renridex.streamer.upgrade.entity;

import java.io.Serializable;

public class CustomResult implements Serializable {
    public boolean HasUpdate;
    public boolean IsIgnorable;
    public int VersionCode;
    public String VersionName;
    public String ModifyContent;
    public String DownloadUrl;
    public long ApkSize;
}
