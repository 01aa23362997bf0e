// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not have.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One SQLite table of media items, their files under the app's storage (files/media/RELATIVE_PATH/NAME).
 * Uris as on a device: content://media/external/{images/media,video/media,audio/media,file}[/ID]; a
 * collection lists only its media type and no pending items. Publishing an item (is_pending back to 0)
 * scans its file for size, width, height and duration, and a video's thumbnail is a frame taken by ffmpeg.
 */
public class MediaProvider extends ContentProvider {
    /** Path segment of each collection, indexed by the media_type it lists ("file": all). */
    private static final List<String> TYPES = Arrays.asList("file", "images", "audio", "video");
    private static final String[] DIRS = {"Download/", "Pictures/", "Music/", "Movies/"};
    private SQLiteDatabase db;
    private File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getFilesDir(), "media");
        root.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(getContext().getFilesDir(), "media.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, media_type INTEGER, relative_path TEXT,"
                + " bucket_display_name TEXT, bucket_id INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER DEFAULT 0,"
                + " orientation INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle query, CancellationSignal signal) {
        // The CancellationSignal is ignored, so a cancelled query still runs, whereas the platform
        // provider passes it on to its database query.
        query = query != null ? query : Bundle.EMPTY;
        List<String> args = new ArrayList<>();
        String where = where(uri, query.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                query.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), args);
        String limit = query.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                ? query.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + query.getInt(ContentResolver.QUERY_ARG_LIMIT)
                : null;
        return db.query("files", projection, where, args.toArray(new String[0]), null, null,
                query.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {MediaColumns.MIME_TYPE}, null, null, null)) {
            return id(uri) != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String mime = values.getAsString(MediaColumns.MIME_TYPE);
        int type = Math.max(TYPES.indexOf(uri.getPathSegments().get(1)), 0);
        if (type == 0 && mime != null) {
            type = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        }
        String dir = values.containsKey(MediaColumns.RELATIVE_PATH) ? values.getAsString(MediaColumns.RELATIVE_PATH) : DIRS[type];
        dir = dir.endsWith("/") ? dir : dir + "/";
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        File file = new File(root, dir + name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(root, dir + (dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")"));
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        long now = System.currentTimeMillis();
        values.put(MediaColumns.DATA, file.getPath());
        values.put(MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaColumns.RELATIVE_PATH, dir);
        values.put("media_type", type);
        values.put(MediaColumns.BUCKET_DISPLAY_NAME, new File(dir).getName());
        values.put(MediaColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        values.put(MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaColumns.DATE_MODIFIED, now / 1000);
        if (!values.containsKey(MediaColumns.DATE_TAKEN)) values.put(MediaColumns.DATE_TAKEN, now);
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0 && id(uri) != null && Integer.valueOf(0).equals(values.getAsInteger(MediaColumns.IS_PENDING))) scan(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        try (Cursor c = db.query("files", new String[] {MediaColumns.DATA}, where, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", where, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** A video's "image/*" form is a frame of it, as the device's thumbnails are. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String mime = getType(uri);
        if (mimeTypeFilter.startsWith("image/") && mime != null && mime.startsWith("video/")) {
            File frame = new File(getContext().getCacheDir(), "frame_" + id(uri) + ".png");
            try {
                new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", file(uri).getPath(), "-frames:v", "1", frame.getPath())
                        .inheritIO().start().waitFor();
            } catch (IOException | InterruptedException e) {
                throw new FileNotFoundException("No frame of " + uri + ": " + e);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaColumns.DATA}, null, null, null)) {
            if (id(uri) == null || !c.moveToFirst()) throw new FileNotFoundException("No media item " + uri);
            return new File(c.getString(0));
        }
    }

    /** Fills what the device's scanner reads from a published item's file. */
    private void scan(Uri uri) {
        try {
            File file = file(uri);
            ContentValues values = new ContentValues();
            values.put(MediaColumns.SIZE, file.length());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth > 0) {
                values.put(MediaColumns.WIDTH, bounds.outWidth);
                values.put(MediaColumns.HEIGHT, bounds.outHeight);
            } else {
                Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "stream=width,height:format=duration", "-of", "default=noprint_wrappers=1", file.getPath()).start();
                for (String line : new String(probe.getInputStream().readAllBytes()).split("\n")) {
                    String[] kv = line.trim().split("=");
                    if (kv.length < 2 || kv[1].equals("N/A")) continue;
                    if (kv[0].equals("duration")) values.put(MediaColumns.DURATION, Math.round(Double.parseDouble(kv[1]) * 1000));
                    else values.put(kv[0], Integer.parseInt(kv[1]));
                }
            }
            db.update("files", values, "_id = ?", new String[] {id(uri)});
        } catch (IOException e) {
            // An unreadable file keeps its row as inserted, as on a device.
        }
    }

    /** The uri's item or media type and no pending items in a collection, then the caller's selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> parts = new ArrayList<>();
        String id = id(uri);
        int type = TYPES.indexOf(uri.getPathSegments().get(1));
        if (type > 0) {
            parts.add("media_type = ?");
            args.add(String.valueOf(type));
        }
        if (id != null) {
            parts.add("_id = ?");
            args.add(id);
        } else {
            // Pending items are always left out of a collection here: QUERY_ARG_MATCH_PENDING is
            // not read, whereas the platform provider (Android 11 and later) includes them when a
            // query asks for it.
            parts.add("is_pending = 0");
        }
        if (selection != null && !selection.isEmpty()) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return String.join(" AND ", parts);
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }
}
