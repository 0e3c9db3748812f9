/*
 * ObjectBox entity for one stored connection, holding its URL, credentials, transport settings and
 * an active flag. The id is assignable, so a put keeps an id that the caller set instead of
 * generating one.
 */
package cn.renridex.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Connection {
    @Id(assignable = true)
    public long id;

    public String name;
    public String url;
    public int mode;
    public boolean active;
    public String username;
    public String password;
    public int auth;
    public String passphrase;
    public int pbkeylen; // 加密等级
    public int latency;
    public int maxbw; // 带宽限制
    public String streamid;
    public int srtMode;
    public int retransmitalgo;
    public int ristProfile;
}
