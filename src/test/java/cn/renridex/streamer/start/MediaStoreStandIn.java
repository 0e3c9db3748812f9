/*
 * Keeps an in-memory map from each content uri it hands out to that item's stored column values,
 * and the provider calls look the uri up there. insert creates the entry, openFile, query and
 * getType read it, update merges into it and delete drops it. A uri only resolves on the same
 * instance that inserted it. Unknown uris give null, an empty cursor, 0 or FileNotFoundException.
 */
package cn.renridex.streamer.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host service stand-in: the phone's media store (authority "media"), which Robolectric lacks.
 * insert() makes a file <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME> and gives its content uri;
 * the file opens for writing, query() answers RELATIVE_PATH, DISPLAY_NAME and DATA, and publishing
 * (IS_PENDING 0) prints where the file is.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Static, so ids keep rising across instances within one run; the first id handed out is 1.
     */
    private static final AtomicLong NEXT = new AtomicLong();
    /**
     * Keyed by the full item uri with its appended id; each value is the copy made in insert,
     * which update then changes in place.
     */
    private final Map<Uri, ContentValues> items = new ConcurrentHashMap<>();

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file behind a content uri of this store, or null. */
    public File file(Uri uri) {
        ContentValues values = items.get(uri);
        // insert always sets DATA, so any known uri maps to a path.
        return values == null ? null : new File(values.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // A missing RELATIVE_PATH puts the file straight in the external storage root.
        File folder = new File(Environment.getExternalStorageDirectory(), relative == null ? "" : relative);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            // Returning null is how a resolver insert reports failure when the folder can't be
            // made.
            return null;
        }
        // Copying keeps later edits to the caller's values out of the stored row.
        ContentValues stored = new ContentValues(values);
        // as Android keeps it: with a closing slash
        stored.put(MediaStore.MediaColumns.RELATIVE_PATH, relative == null ? "" : relative.endsWith("/") ? relative : relative + "/");
        stored.put(MediaStore.MediaColumns.DATA,
                new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
        // A collection uri ending "/file" and id 3 give an item uri ending "/file/3".
        Uri uri = ContentUris.withAppendedId(collection, NEXT.incrementAndGet());
        items.put(uri, stored);
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues stored = items.get(uri);
        if (stored == null) {
            return 0;
        }
        // Keys absent from values keep their earlier stored values.
        stored.putAll(values);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        // Only an explicit 0 reports; file is non-null here because the entry exists.
        if (pending != null && pending == 0) {
            File file = file(uri);
            System.out.println("[media] " + uri + " " + file + " (" + file.length() + " bytes)");
        }
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues stored = items.get(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (stored != null) {
            // Cells follow projection order, and a column never stored comes out null.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = stored.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        // The entry goes even when the file can't be deleted; the count reflects only the file
        // deletion.
        items.remove(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues stored = items.get(uri);
        return stored == null ? null : stored.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
