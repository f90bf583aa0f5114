/*
 * Puts a java.io.File and a document inside a granted document tree behind one API, so callers can
 * list, test and read either kind the same way. Every method branches on isLocalFile(): file
 * locations use File directly, while document locations build a document URI from the tree URI and
 * the ID and ask the ContentResolver. Children made by listFiles and child keep the parent's tree
 * URI, so a whole tree is covered by one permission.
 */
package app.files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.events.AppContextHolder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder that is either a plain file path or a document in a document tree granted by
 * the system's folder picker.
 */
public class StorageLocation
{
    /**
     * Exactly one of file and treeUri is non-null; both constructors keep this, and isLocalFile()
     * relies on it.
     */
    private final File file;
    private final Uri treeUri;
    private final String documentId;

    StorageLocation(File file)
    {
        this.file = file;
        this.treeUri = null;
        this.documentId = null;
    }

    StorageLocation(Uri treeUri, String documentId)
    {
        this.file = null;
        this.treeUri = treeUri;
        this.documentId = documentId;
    }

    private static ContentResolver resolver()
    {
        return AppContextHolder.getAppContext().getContentResolver();
    }

    private Uri documentUri()
    {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    /** Reads one column of this document, or null when the document can't be found. */
    private String query(String column)
    {
        // The projection asks for a single column, which is why the value is read at index 0.
        try (Cursor cursor = resolver().query(documentUri(), new String[] { column }, null, null, null))
        {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions from the provider query become null, so exists(), isDirectory()
            // and getName() report false or null instead of throwing.
            return null;
        }
    }

    public boolean isLocalFile()
    {
        return file != null;
    }

    public String getPath()
    {
        return isLocalFile() ? file.getPath() : documentUri().toString();
    }

    public Uri getUri()
    {
        return isLocalFile() ? Uri.fromFile(file) : documentUri();
    }

    public String getName()
    {
        return isLocalFile() ? file.getName() : query(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public String getDisplayName()
    {
        // Files show their full path, documents only their display name.
        return isLocalFile() ? file.getPath() : getName();
    }

    public boolean exists()
    {
        return isLocalFile() ? file.exists() : query(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    public boolean isDirectory()
    {
        return isLocalFile() ? file.isDirectory()
                : DocumentsContract.Document.MIME_TYPE_DIR.equals(query(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public boolean isFile()
    {
        // Documents need two queries here, one for existence and one for the MIME type.
        return isLocalFile() ? file.isFile() : exists() && !isDirectory();
    }

    public boolean canRead()
    {
        return isLocalFile() ? file.canRead() : isAuthorized();
    }

    /** A document tree is authorized while this app holds a read permission on it. */
    public boolean isAuthorized()
    {
        if (isLocalFile())
            return file.canRead();
        // Only persisted permissions count, and the granted URI must equal this location's tree
        // URI exactly, so a child document is authorized through its tree.
        for (android.content.UriPermission permission : resolver().getPersistedUriPermissions())
            if (permission.isReadPermission() && permission.getUri().equals(treeUri))
                return true;
        return false;
    }

    public InputStream openInputStream() throws IOException
    {
        if (isLocalFile())
            return new FileInputStream(file);
        InputStream stream = resolver().openInputStream(documentUri());
        // ContentResolver.openInputStream may return null; that becomes an IOException so callers
        // have one failure path.
        if (stream == null)
            throw new IOException("Can't open " + documentUri());
        return stream;
    }

    /** The children that the filter accepts, judged by their names; null when the folder can't be listed. */
    public StorageLocation[] listFiles(FileFilter filter)
    {
        List<StorageLocation> children = new ArrayList<>();
        if (isLocalFile())
        {
            File[] files = file.listFiles(filter);
            if (files == null)
                return null;
            for (File child : files)
                children.add(new StorageLocation(child));
        }
        else
        {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
            try (Cursor cursor = resolver().query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null))
            {
                if (cursor == null)
                    return null;
                while (cursor.moveToNext())
                    if (filter.accept(new File(cursor.getString(1))))
                        children.add(new StorageLocation(treeUri, cursor.getString(0)));
            }
            catch (RuntimeException e)
            {
                return null;
            }
        }
        // An empty folder gives an empty array, not null; null means only that listing failed.
        return children.toArray(new StorageLocation[0]);
    }

    StorageLocation child(String name)
    {
        if (isLocalFile())
            return new StorageLocation(new File(file, name));
        // A document child's ID is this ID, a slash and the name, e.g. parent ID "primary:Games"
        // and name "x.zip" give "primary:Games/x.zip"; no query checks that it exists.
        return new StorageLocation(treeUri, documentId + "/" + name);
    }
}
