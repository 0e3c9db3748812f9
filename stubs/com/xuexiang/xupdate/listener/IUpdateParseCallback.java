// Stand-in for the xuexiang XUpdate library (not served by the registry): receives the result of
// an asynchronous IUpdateParser.
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateParseCallback {
    /** updateEntity is null when the answer could not be parsed. */
    void onParseResult(UpdateEntity updateEntity);
}
