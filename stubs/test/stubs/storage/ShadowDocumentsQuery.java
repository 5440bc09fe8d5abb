package stubs.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's resolver hands a documents provider the query in its older form, which the
 * platform's resolver never does; this passes it on in the form the platform uses.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsQuery {
    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
                null);
    }
}
