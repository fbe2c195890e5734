/*
 * Watches the MediaStore image, video and audio collections and passes changed files to sync.
 * registerObserver attaches one observer to all three collections. On each change, the observer
 * turns the content URI into a file path by matching its media type and id and querying the _data
 * column. When FolderPair accepts that path, it is marked changed in SyncState and a sync is
 * scheduled.
 */
package app.auth.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylenex.autosync.sync.SyncState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaStoreObserverFactory {
    public static final MediaStoreObserverFactory instance = new MediaStoreObserverFactory();
    private static final Pattern mediaUriPattern = Pattern.compile("content://media/external/(images|video|audio)/media/(\\d+).*");

    public static final Pattern getMediaUriPattern() {
        return mediaUriPattern;
    }

    private static final class MediaStoreObserver extends ContentObserver {
        private final Context context;

        public MediaStoreObserver(Context context) {
            // No Handler is given, so onChange calls are not posted to a Looper.
            super(null);
            NullChecks.checkNotNullParameter(context, "context");
            this.context = context;
        }

        /**
         * Returns the _data value of the first row, or null when the query yields no cursor or no
         * rows; the cursor is closed on every path, and errors are rethrown after closing.
         */
        private final String queryDataPath(Context context, Uri uri, String selection, String[] args) {
            Cursor cursor = null;
            String[] projection = {"_data"};
            try {
                ContentResolver contentResolver = context.getContentResolver();
                // The pattern admits only images, video and audio, so resolvePath always supplies
                // one of the three base URIs here.
                NullChecks.checkNotNull(uri);
                cursor = contentResolver.query(uri, projection, selection, args, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
                    String string = cursor.getString(columnIndexOrThrow);
                    cursor.close();
                    return string;
                }
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }

        public final String resolvePath(Context context, Uri uri) {
            NullChecks.checkNotNullParameter(context, "context");
            // A null uri becomes the string "null", which fails to match, so the method returns
            // null.
            Matcher matcher = MediaStoreObserverFactory.getMediaUriPattern().matcher(String.valueOf(uri));
            if (!matcher.matches()) {
                return null;
            }
            String mediaType = matcher.group(1);
            String mediaId = matcher.group(2);
            NullChecks.checkNotNull(mediaId);
            String[] queryArgs = {mediaId};
            Uri baseUri = null;
            if (NullChecks.areEqual("images", mediaType)) {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (NullChecks.areEqual("video", mediaType)) {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (NullChecks.areEqual("audio", mediaType)) {
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // The id is bound through the _id=? selection instead of being joined into the query
            // text.
            return queryDataPath(context, baseUri, "_id=?", queryArgs);
        }

        @Override // android.database.ContentObserver
        public void onChange(boolean selfChange) {
        }

        @Override // android.database.ContentObserver
        public void onChange(boolean selfChange, Uri uri) {
            String path = resolvePath(this.context, uri);
            if (path == null) {
                return;
            }
            Logger2.debug("MediaStoreMonitor.onChange: uri={}, path={}", String.valueOf(uri), path);
            // The path is marked before scheduling, so it is already recorded in SyncState when
            // the sync is requested.
            if (com.cylenex.autosync.sync.FolderPair.instance.isSyncable(new SyncFileRef(path))) {
                SyncState.instance.get().markChanged(path);
                com.cylenex.autosync.sync.SyncScheduler.instance.scheduleSync();
            }
        }
    }

    private MediaStoreObserverFactory() {
    }

    public final ContentObserver registerObserver(Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        MediaStoreObserver observer = new MediaStoreObserver(context);
        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is true, so changes to single items under each collection URI are
        // reported. If one registration throws, the later ones are skipped; the failure is logged
        // and the observer is still returned.
        try {
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (Exception e) {
            Logger2.warn("Can't register MediaStore observer, unexpected exception", e);
        }
        return observer;
    }

    public final void unregisterObserver(Context context, ContentObserver observer) {
        NullChecks.checkNotNullParameter(context, "context");
        ContentResolver resolver = context.getContentResolver();
        // observer must be non-null, such as the object that registerObserver returned.
        NullChecks.checkNotNull(observer);
        resolver.unregisterContentObserver(observer);
    }
}
