/*
 * Picks where a recording or snapshot is written, hands that target to the streamer, and removes
 * it again when the streamer refuses it. newTarget tries three ways in order: a folder chosen
 * through the storage access framework (Android 8 and later), else a MediaStore entry marked
 * pending (Android 10 and later), else a plain file path under DCIM. For the two uri ways it also
 * opens a write descriptor, and any failed step discards what was already made and returns null.
 * startRecord, splitRecord and takeSnapshot each call the streamer's File overload or its
 * uri-and-descriptor overload, whichever the target holds. A MediaStore entry stays hidden until
 * onSaveFinished clears its pending flag.
 */
package cn.renridex.streamer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where recordings and snapshots go: the folder chosen through the storage access framework
 * (saf_uri_key), else on Android 10 and later MediaStore (DCIM/LarixBroadcaster for video and
 * pictures, Podcasts/LarixBroadcaster for audio), else a LarixBroadcaster file folder in DCIM.
 */
public final class StorageUtils {
    private static final String TAG = "StorageUtils";
    private static final String FOLDER = "LarixBroadcaster";

    private StorageUtils() {
    }

    /**
     * A file to write: a file path (LEGACY) or a content uri with its open descriptor.
     */
    private static final class Target {
        /**
         * Set only on the plain file path, and then uri and fd stay null; the callers pick the
         * streamer overload by testing this field.
         */
        File file;
        Uri uri;
        /**
         * Opened by newTarget in "w" mode; discard closes it before removing the entry.
         */
        ParcelFileDescriptor fd;
        /**
         * LEGACY fits a target that holds only a file; newTarget sets SAF or MEDIA_STORE before it
         * creates a uri, so discard knows how to remove it.
         */
        Streamer.SAVE_METHOD method = Streamer.SAVE_METHOD.LEGACY;

        /**
         * Gives up a target the streamer did not take.
         */
        void discard(Context context) {
            // Closes the descriptor first, then removes the entry the way it was made. A plain
            // file target has neither fd nor uri, so nothing is done for it.
            try {
                if (fd != null) {
                    fd.close();
                }
                if (uri != null) {
                    if (method == Streamer.SAVE_METHOD.SAF) {
                        DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                    } else {
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "cannot remove " + uri, e);
            }
        }
    }

    /**
     * The pre-Android 10 folder.
     */
    public static File getDirectory() {
        // newTarget writes here only below Android 10 when no SAF folder is set.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
    }

    private static String newName(String extension) {
        // The name is the local time to the second plus the extension; Locale.US keeps the digits
        // ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + extension;
    }

    /**
     * kind: "video", "audio" or "image"; null when nothing can be opened.
     */
    private static Target newTarget(Context context, String kind, String mime, String extension) {
        Target target = new Target();
        String name = newName(extension);
        ContentResolver resolver = context.getContentResolver();
        // Null means no folder was chosen, so the MediaStore or plain file way is used.
        String saf = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.saf_uri_key), null);
        try {
            // On Android 8 and later a saved folder wins over MediaStore; below that a saved uri
            // is ignored.
            if (saf != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri tree = Uri.parse(saf);
                // createDocument needs the document uri of the tree's root as its parent, not the
                // tree uri itself.
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                target.method = Streamer.SAVE_METHOD.SAF;
                target.uri = DocumentsContract.createDocument(resolver, folder, mime, name);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Any kind other than "audio" or "image", "video" included, goes to the video
                // collection.
                Uri collection = "audio".equals(kind) ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : "image".equals(kind) ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // Audio lands under Podcasts, everything else under DCIM, each in the same
                // subfolder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        ("audio".equals(kind) ? Environment.DIRECTORY_PODCASTS : Environment.DIRECTORY_DCIM) + "/" + FOLDER);
                // A pending entry is hidden from other apps until onSaveFinished sets the flag to
                // 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                target.method = Streamer.SAVE_METHOD.MEDIA_STORE;
                target.uri = resolver.insert(collection, values);
            } else {
                // Only a path is made here; the file itself is not created, and the method returns
                // before the uri and descriptor steps.
                File folder = getDirectory();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    Log.e(TAG, "cannot create " + folder);
                    return null;
                }
                target.file = new File(folder, name);
                return target;
            }
            // Null when createDocument or insert produced no entry.
            if (target.uri == null) {
                return null;
            }
            // If this returns null or throws, discard deletes the entry just made, so no empty
            // document or row is left behind.
            target.fd = resolver.openFileDescriptor(target.uri, "w");
            if (target.fd == null) {
                target.discard(context);
                return null;
            }
            return target;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot create " + name, e);
            target.discard(context);
            return null;
        }
    }

    private static Target newRecordTarget(Context context, Streamer.MODE mode) {
        // AUDIO_ONLY gives an .m4a audio entry; every other mode gives an .mp4 video entry.
        return mode == Streamer.MODE.AUDIO_ONLY ? newTarget(context, "audio", "audio/mp4", ".m4a")
                : newTarget(context, "video", "video/mp4", ".mp4");
    }

    public static boolean startRecord(Context context, Streamer streamer) {
        return startRecord(context, streamer, Streamer.MODE.AUDIO_VIDEO);
    }

    /**
     * False when recording is off in the settings or no file could be opened.
     */
    public static boolean startRecord(Context context, Streamer streamer, Streamer.MODE mode) {
        // No target is made at all when recording is off, so nothing needs discarding.
        if (streamer == null || !SettingsUtils.record(context)) {
            return false;
        }
        Target target = newRecordTarget(context, mode);
        if (target == null) {
            return false;
        }
        boolean started = target.file != null ? streamer.startRecord(target.file, mode)
                : streamer.startRecord(target.uri, target.fd, target.method, mode);
        if (!started) {
            target.discard(context);
        }
        return started;
    }

    /**
     * Goes on recording (video) in a new file.
     */
    public static boolean splitRecord(Context context, Streamer streamer) {
        // No settings or null check here; the new target is always a video .mp4, whatever mode the
        // running recording has.
        Target target = newRecordTarget(context, Streamer.MODE.AUDIO_VIDEO);
        if (target == null) {
            return false;
        }
        boolean split = target.file != null ? streamer.splitRecord(target.file)
                : streamer.splitRecord(target.uri, target.fd, target.method);
        if (!split) {
            target.discard(context);
        }
        return split;
    }

    /**
     * In the format (JPEG, PNG) and quality chosen in the settings.
     */
    public static void takeSnapshot(Context context, Streamer streamer) {
        String formatName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_snapshot_format_key), "JPEG");
        // Any stored value other than "PNG", including a missing one, gives JPEG.
        Bitmap.CompressFormat format = "PNG".equals(formatName) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        int quality;
        try {
            // The quality is stored as a string; a missing value gives "90" and an unparsable one
            // falls back to 90.
            quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.snapshot_quality_key), "90"));
        } catch (NumberFormatException e) {
            quality = 90;
        }
        Target target = format == Bitmap.CompressFormat.PNG ? newTarget(context, "image", "image/png", ".png")
                : newTarget(context, "image", "image/jpeg", ".jpg");
        if (target == null) {
            return;
        }
        boolean taken = target.file != null ? streamer.takeSnapshot(target.file, format, quality)
                : streamer.takeSnapshot(target.uri, target.fd, target.method, format, quality);
        if (!taken) {
            target.discard(context);
        }
    }

    /**
     * Makes a finished file visible and names it: a MediaStore file is published and its path
     * returned; a SAF document's id is returned; a plain file is given to the media scanner and
     * reported through the callback (path and content uri) when scanned, or returned when there
     * is no callback.
     */
    public static String onSaveFinished(Context context, Uri uri, Streamer.SAVE_METHOD method,
                                        MediaScannerConnection.OnScanCompletedListener callback) {
        // Without both there is nothing to publish, so null is returned.
        if (uri == null || method == null) {
            return null;
        }
        switch (method) {
            case MEDIA_STORE: {
                ContentValues values = new ContentValues();
                // Clearing the pending flag is what makes the entry visible to other apps.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                ContentResolver resolver = context.getContentResolver();
                try {
                    resolver.update(uri, values, null, null);
                    try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                            MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // RELATIVE_PATH and DISPLAY_NAME are joined with no separator added
                            // between them.
                            return cursor.getString(0) + cursor.getString(1);
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "cannot publish " + uri, e);
                }
                // Reached when the update or query threw or found no row; the uri string then
                // stands in for the path.
                return uri.toString();
            }
            case SAF:
                return DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri) : uri.toString();
            default: {
                // Here the uri carries a plain file path, which the scanner takes as it is.
                String path = uri.getPath();
                MediaScannerConnection.scanFile(context, new String[]{path}, null, callback);
                // With a callback the result arrives later from the scanner, so null is returned
                // here.
                return callback == null ? path : null;
            }
        }
    }
}
