// Stand-in of the token-sharing ContentProvider of another app of the family (authority
// "com.syvoto.time4id.cp.provider.<name>"): SQLite tables shared_token and shared_config.
package sharedtokens;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedTokenProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE shared_token (_id INTEGER PRIMARY KEY, uniqueTokenId TEXT, username TEXT, otpIdAndOtpProvider TEXT, protectionGroup INTEGER, tokenData TEXT)");
        db.execSQL("CREATE TABLE shared_config (_id INTEGER PRIMARY KEY, key TEXT UNIQUE, value TEXT)");
        return true;
    }

    /** Paths: {table}, {table}/{column}/{value} ("users" stands for the username column) and shared_config/{key}. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> s = uri.getPathSegments();
        String w = null;
        if (s.size() > 1) {
            w = (s.size() == 2 ? "key" : s.get(1).equals("users") ? "username" : s.get(1)) + " = ?";
            args.add(s.get(s.size() - 1));
        }
        if (selection != null) {
            w = w == null ? selection : w + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return w;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> a = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, a);
        return db.query(uri.getPathSegments().get(0), projection, w, a.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> a = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, a);
        return db.update(uri.getPathSegments().get(0), values, w, a.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> a = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, a);
        return db.delete(uri.getPathSegments().get(0), w, a.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
