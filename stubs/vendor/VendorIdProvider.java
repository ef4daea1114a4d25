package vendor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the vivo, Meizu and Nubia id providers, system apps on a real device. It answers
 * the id that the test gave it, with code 0 unless the test gave it a failing one.
 */
public class VendorIdProvider extends ContentProvider {

    public String id;

    public int code;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"code", "value", "expired"});
        cursor.addRow(new Object[]{code, id, 0L});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getOAID".equals(method)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("id", id);
        bundle.putString("message", code == 0 ? "" : "failed");
        return bundle;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
