/*
 * Shows an update dialog for a newer version, unless that version was ignored before or the host
 * activity is finishing. The message joins the release notes with the formatted download size.
 * Update opens the download URL in any app that handles it. Ignore saves the version code in
 * shared preferences, so later prompts for that code return early.
 */
package cn.renridex.streamer.upgrade.custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cn.renridex.streamer.R;

import com.blankj.utilcode.util.SPStaticUtils;
import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;

/**
 * Offers a newer version: its name, notes and size. Update opens the download URL; Ignore, shown
 * only for an ignorable version, stops offering that version.
 */
public class CustomUpdatePrompter implements IUpdatePrompter {
    private static final String KEY_IGNORED_VERSION = "ignored_version_code";

    @Override
    public void showPrompt(@NonNull UpdateEntity updateEntity, @NonNull IUpdateProxy updateProxy,
                           @NonNull PromptEntity promptEntity) {
        final int versionCode = updateEntity.getVersionCode();
        // Only an ignorable version is skipped, so a saved code never hides a version that cannot
        // be ignored; -1 is the default when nothing was saved.
        if (updateEntity.isIgnorable() && SPStaticUtils.getInt(KEY_IGNORED_VERSION, -1) == versionCode) {
            return;
        }
        final Context context = updateProxy.getContext();
        // A finishing activity gets no dialog, so nothing is attached to a closing window.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The size is given in KB.
        String size = context.getString(R.string.update_size,
                Formatter.formatShortFileSize(context, updateEntity.getSize() * 1024));
        // Empty or absent notes leave only the size line; otherwise a blank line separates the
        // notes from the size.
        String notes = updateEntity.getUpdateContent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_title, updateEntity.getVersionName()))
                .setMessage(notes == null || notes.isEmpty() ? size : notes + "\n\n" + size)
                .setPositiveButton(R.string.update_now, (dialog, which) -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(updateEntity.getDownloadUrl())));
                    } catch (ActivityNotFoundException ignored) {
                        // No app can open the link.
                    }
                });
        if (updateEntity.isIgnorable()) {
            // The saved code replaces any earlier one, so only the most recently ignored version
            // is remembered.
            builder.setNegativeButton(R.string.update_ignore,
                    (dialog, which) -> SPStaticUtils.put(KEY_IGNORED_VERSION, versionCode));
        }
        builder.show();
    }
}
