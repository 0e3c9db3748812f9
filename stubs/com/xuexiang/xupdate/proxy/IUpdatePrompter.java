// Stand-in for the xuexiang XUpdate library (not served by the registry): shows a found update to
// the user; called on the main thread.
package com.xuexiang.xupdate.proxy;

import androidx.annotation.NonNull;

import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdatePrompter {
    void showPrompt(@NonNull UpdateEntity updateEntity, @NonNull IUpdateProxy updateProxy,
                    @NonNull PromptEntity promptEntity);
}
