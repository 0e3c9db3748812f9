/*
 * Builds a user-facing error string, naming the connection, from string resources that are picked
 * by the streamer status and its JSON info.
 */
package cn.renridex.streamer;

import android.content.Context;

import com.dorsara.libstream.Streamer;

import org.json.JSONObject;

public final class ErrorMessage {
    public static String connectionErrorMsg(Context ctx, Connection connection, Streamer.STATUS status, JSONObject info) {
        String result = "";
        if (status == Streamer.STATUS.CONN_FAIL) {
            result = ctx.getString(R.string.connection_status_fail, connection.name);
        } else if (status == Streamer.STATUS.AUTH_FAIL) {
            // The whole JSON is searched as text for the authmod markers. For this branch and the
            // final one, info must not be null.
            String error = info.toString();
            boolean notAkamai = error.contains("authmod=adobe") && connection.auth != Streamer.AUTH.RTMP.ordinal() && connection.auth != Streamer.AUTH.AKAMAI.ordinal();
            boolean notLlnw = error.contains("authmod=llnw") && connection.auth != Streamer.AUTH.LLNW.ordinal();

            // Example: info contains authmod=llnw and auth holds the RTMP ordinal. Then notLlnw is
            // true, and the user sees the unsupported-auth text instead of a plain auth failure.
            if (notAkamai || notLlnw) {
                result = ctx.getString(R.string.connection_status, connection.name, ctx.getString(R.string.unsupported_auth));
            } else {
                result = ctx.getString(R.string.connection_status_auth_fail, connection.name);
            }
        } else {
            // A JSON object with zero keys gets the unknown-failure text.
            if (info.length() == 0) {
                result = ctx.getString(R.string.connection_status_unknown_fail, connection.name);
            } else {
                result = ctx.getString(R.string.connection_status_fail_with_info, connection.name, info.toString());
            }
        }
        return result;
    }
}
