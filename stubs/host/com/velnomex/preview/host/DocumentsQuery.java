/*
 * Stand-in for the system's query path to a DocumentsProvider: Robolectric's resolver calls the
 * provider's older query form, which DocumentsProvider refuses, so this shadow hands it to the
 * form that the system calls.
 */
package com.velnomex.preview.host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class DocumentsQuery {
    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
