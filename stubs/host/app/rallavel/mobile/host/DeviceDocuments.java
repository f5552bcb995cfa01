/*
 * Stand-in for the device storage's documents provider (authority
 * com.android.externalstorage.documents), the destination of the system's document pickers. A
 * document "primary:<path>" is the file <path> under the folder that the start names. It opens
 * documents for reading and writing, reports DISPLAY_NAME and deletes a document.
 */
package app.rallavel.mobile.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class DeviceDocuments extends ContentProvider {
    public static final String AUTHORITY = DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
    public static File root;

    public static Uri uri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(Uri uri) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.startsWith("primary:") || id.contains("..")) throw new FileNotFoundException(id);
        return new File(root, id.substring("primary:".length()));
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The projection, selection and order are ignored; the cursor carries only DISPLAY_NAME, where
     * the device's provider answers the columns asked for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            File file = file(uri);
            if (file.isFile()) cursor.addRow(new Object[] { file.getName() });
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (!mode.equals("r")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            try {
                file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete();
            } catch (FileNotFoundException ignored) {
                // Nothing to delete.
            }
        }
        return null;
    }

    /**
     * getType gives null here, where the device's provider reports the document's MIME type;
     * insert, delete and update answer null or 0, where DocumentsProvider throws
     * UnsupportedOperationException.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
