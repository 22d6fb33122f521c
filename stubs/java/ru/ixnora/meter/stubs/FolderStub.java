// Stands in for the folder picker's documents provider (com.android.externalstorage.documents),
// which Robolectric lacks: the documents are the files of a new folder under target/stubs.
package ru.ixnora.meter.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class FolderStub extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};
    /** The folder behind the provider that install() made last. */
    public static File folder;

    /** Installs the provider over a new temporary folder; returns the tree URI the picker gives. */
    public static Uri install() throws IOException {
        folder = Files.createTempDirectory(Paths.get("target/stubs"), "picked").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(FolderStub.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    File file(String id) throws FileNotFoundException {
        String name = id.startsWith("root/") ? id.substring(5) : "";
        File file = id.equals("root") ? folder : new File(folder, name);
        // Ids are only "root" or "root/" plus a plain name, so the tree is one level deep, unlike
        // Android's external storage provider, whose ids carry nested paths.
        if (!id.equals("root") && !plain(name) || !file.exists()) throw new FileNotFoundException(id);
        return file;
    }

    static boolean plain(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.startsWith(".");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
        roots.newRow().add(Root.COLUMN_ROOT_ID, "root").add(Root.COLUMN_DOCUMENT_ID, "root")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, folder.getName());
        return roots;
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : COLUMNS);
        add(rows, id);
        return rows;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort)
            throws FileNotFoundException {
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String name : file(parent).list()) add(rows, "root/" + name);
        return rows;
    }

    void add(MatrixCursor rows, String id) throws FileNotFoundException {
        File file = file(id);
        boolean dir = file.isDirectory();
        rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parent, String mimeType, String name)
            throws FileNotFoundException {
        if (!file(parent).isDirectory() || !plain(name)) throw new FileNotFoundException(name);
        File file = new File(folder, name);
        // A clashing name becomes 1_name, 2_name and so on, unlike Android's external storage
        // provider, which adds a number in parentheses before the extension.
        for (int n = 1; file.exists(); n++) file = new File(folder, n + "_" + name);
        try {
            if (!file.createNewFile()) throw new IOException();
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        return "root/" + file.getName();
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        if (id.equals("root") || !file(id).delete()) throw new FileNotFoundException(id);
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return parent.equals("root") && id.startsWith("root/");
    }

    /** Robolectric's ContentResolver queries in the pre-O form, which a DocumentsProvider refuses. */
    @Implements(DocumentsProvider.class)
    public static class Queries {
        @RealObject DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, arguments and sort order are dropped here; the real DocumentsProvider
            // refuses this five-argument form with UnsupportedOperationException.
            return real.query(uri, projection, (Bundle) null, null);
        }
    }
}
