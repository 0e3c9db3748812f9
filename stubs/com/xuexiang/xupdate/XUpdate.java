// Stand-in for the xuexiang XUpdate library (not served by the registry): the global settings
// (the app's IUpdateParser) and the entry point of an update check.
package com.xuexiang.xupdate;

import android.content.Context;

import androidx.annotation.NonNull;

import com.xuexiang.xupdate.proxy.IUpdateParser;

public final class XUpdate {
    private static final XUpdate INSTANCE = new XUpdate();

    private volatile IUpdateParser mUpdateParser;

    private XUpdate() {
    }

    public static XUpdate get() {
        return INSTANCE;
    }

    /** The parser every update check hands the server's answer to. */
    public XUpdate setIUpdateParser(@NonNull IUpdateParser updateParser) {
        mUpdateParser = updateParser;
        return this;
    }

    IUpdateParser getIUpdateParser() {
        return mUpdateParser;
    }

    public static UpdateManager.Builder newBuild(@NonNull Context context) {
        return new UpdateManager.Builder(context);
    }
}
