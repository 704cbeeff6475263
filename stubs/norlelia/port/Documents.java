/*
 * Turns a local file path into one encoded content URI segment and back, answers queries with the
 * file's name and size (no cursor for a missing file), and opens it read-only whatever mode is
 * asked.
 */
package norlelia.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's documents provider, behind the document picker: a picked file of this
 * machine is given to the app as content://norlelia.documents/PATH, with its name and size, and
 * read through openFile. Registered by the phone stand-in (Robolectric.setupContentProvider).
 */
public class Documents extends ContentProvider {
    static final String AUTHORITY = "norlelia.documents";

    static Uri uri(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath(f.getAbsolutePath()).build();
    }

    private static File file(Uri uri) { return new File(uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f = file(uri);
        if (!f.isFile()) return null;
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++)
            row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) f.length()
                : OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? f.getName() : null;
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
