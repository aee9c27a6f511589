/*
 * Stand-in for the system's document storage: a DocumentsProvider over a local folder. The folder
 * is the document "root"; each file in it is a document whose id is its name.
 */
package com.velnomex.preview.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Documents extends DocumentsProvider {
    public static final String AUTHORITY = "com.velnomex.preview.host.documents";
    File folder;

    private File file(String id) {
        return "root".equals(id) ? folder : new File(folder, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[0]);
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        File file = file(id);
        if (!file.exists()) throw new FileNotFoundException(id);
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            row.add(Document.COLUMN_DISPLAY_NAME.equals(column) ? file.getName() : Document.COLUMN_DOCUMENT_ID.equals(column) ? id : null);
        }
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) throws FileNotFoundException {
        // The parent, the sort order and the projection are ignored: each name in the folder comes
        // back, with the document id as the only column.
        MatrixCursor cursor = new MatrixCursor(new String[] { Document.COLUMN_DOCUMENT_ID });
        for (String name : folder.list()) cursor.addRow(new Object[] { name });
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        return "root".equals(parent) && !"root".equals(id);
    }

    @Override
    public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        try {
            if (!new File(folder, name).createNewFile()) throw new FileNotFoundException(name + " exists");
        } catch (IOException cause) {
            throw new FileNotFoundException(cause.getMessage());
        }
        return name;
    }

    @Override
    public String renameDocument(String id, String name) throws FileNotFoundException {
        if (!file(id).renameTo(new File(folder, name))) throw new FileNotFoundException(id);
        return name;
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException(id);
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
