/*
 * Turns an update-check JSON reply into an XUpdate UpdateEntity by reading it into a CustomResult
 * and copying its fields across. Both parseJson overloads share getParseResult: the direct one
 * returns the entity and the callback one hands it to the callback. isAsyncParser reports the
 * parser as synchronous.
 */
package cn.renridex.streamer.upgrade.custom;

import cn.renridex.streamer.upgrade.entity.CustomResult;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xutil.net.JsonUtil;

public class CustomUpdateParser implements IUpdateParser {
    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        return getParseResult(json);
    }

    private UpdateEntity getParseResult(String json) {
        CustomResult result = JsonUtil.fromJson(json, CustomResult.class);
        if(result != null){
            // ModifyContent becomes the update text and ApkSize the package size; the other fields
            // copy across under matching names.
            return new UpdateEntity()
                    .setHasUpdate(result.HasUpdate)
                    .setIsIgnorable(result.IsIgnorable)
                    .setVersionCode(result.VersionCode)
                    .setVersionName(result.VersionName)
                    .setUpdateContent(result.ModifyContent)
                    .setDownloadUrl(result.DownloadUrl)
                    .setSize(result.ApkSize);
        }
        // A null CustomResult gives null, which the callback overload passes on unchanged.
        return null;
    }

    @Override
    public void parseJson(String json, IUpdateParseCallback callback) throws Exception {
        callback.onParseResult(getParseResult(json));
    }

    @Override
    public boolean isAsyncParser() {
        return false;
    }
}
