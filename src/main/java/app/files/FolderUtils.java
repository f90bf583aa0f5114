/*
 * Turns the strings kept in settings into StorageLocation objects and checks whether a string
 * names a usable games folder. Content URIs become document-tree locations; file URIs and bare
 * paths become file locations.
 */
package app.files;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Makes storage locations from the strings that settings keep: a file path, a file URI or a
 * document-tree URI.
 */
public abstract class FolderUtils
{
    public static StorageLocation fromString(String location)
    {
        Uri uri = Uri.parse(location);
        if ("content".equals(uri.getScheme()))
        {
            // A tree (tree/ID) or a document inside one (tree/ID/document/DOC); both keep the tree's URI.
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            Uri tree = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), treeId);
            // Four or more segments means a document URI such as tree/ID/document/DOC, so the
            // document's own ID is kept; a bare tree/ID points at the tree's root.
            String documentId = uri.getPathSegments().size() >= 4 ? DocumentsContract.getDocumentId(uri) : treeId;
            return new StorageLocation(tree, documentId);
        }
        if ("file".equals(uri.getScheme()))
            return new StorageLocation(new File(uri.getPath()));
        // A string with no scheme, such as a plain absolute path, is used as a file path as it
        // stands.
        return new StorageLocation(new File(location));
    }

    public static StorageLocation getChild(StorageLocation parent, String name)
    {
        return parent.child(name);
    }

    /** A folder can be a games folder when it is a document tree or a folder path. */
    public static boolean isValidFolder(String location)
    {
        Uri uri = Uri.parse(location);
        if ("content".equals(uri.getScheme()))
            return uri.getPathSegments().size() >= 2 && "tree".equals(uri.getPathSegments().get(0));
        return fromString(location).isDirectory();
    }
}
