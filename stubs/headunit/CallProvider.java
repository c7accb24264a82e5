/*
 * Subclasses answer only through call(); the other provider operations return null or 0, and
 * error() builds the ok=false reply.
 */
package headunit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/** The base of the stand-in providers: the head unit's apps answer the store through call() alone. */
abstract class CallProvider extends ContentProvider {
    static Bundle error(String text) {
        Bundle reply = new Bundle();
        reply.putBoolean("ok", false);
        reply.putString("error", text);
        return reply;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
