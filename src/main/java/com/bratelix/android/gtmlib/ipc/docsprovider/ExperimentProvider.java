/*
 * Publishes a directory of saved experiment files through the Storage Access Framework, with a
 * thumbnail directory that mirrors its relative paths. Document ids are "root:" followed by a path
 * relative to the data directory. getFileForDocId and getDocIdForFile convert between ids and
 * files, and resolveInside keeps each resolved path inside its base directory. Each query method
 * builds a MatrixCursor, maps ids to files and appends one row per file through includeFile.
 * onCreate must run first, since it sets rootDir and cacheDir, which the other methods read.
 */
package com.bratelix.android.gtmlib.ipc.docsprovider;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.StringResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Exposes the saved experiments directory as a
 * {@link android.provider.DocumentsProvider}. Thumbnails are served from a
 * separate thumbnail directory.
 */
@SuppressLint({"NewApi", "Registered"})
public class ExperimentProvider extends DocumentsProvider {
    private final String tag = "DOCS";
    // Default root columns, used when a caller passes a null projection.
    private static final String[] rootProjection = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
            Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};

    // Default document columns, used when a caller passes a null projection.
    private static final String[] documentProjection = new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    // Data directory that document ids are relative to; assigned in onCreate.
    private File rootDir;
    // Thumbnail directory, addressed with the same relative paths as rootDir.
    private File cacheDir;

    private static String getMimeType(File file) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        } else {
            return getMimeTypeForName(file.getName());
        }
    }

    /**
     * Defaults to sqlite DB mime type.
     */
    private static String getMimeTypeForName(final String name) {
        // lastIndexOf picks only the final extension, so "run.backup.db" yields "db"; names
        // without a dot fall through to the sqlite default.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1);
            // Checked before MimeTypeMap so that ".db" files always get the sqlite type.
            if ("db".equals(extension)) {
                return "application/x-sqlite-3";
            }

            // Otherwise, defer to android to guess the mime type
            String mime =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        // By default we assume this is a db type.
        return "application/x-sqlite-3";
    }

    // Appends one document row. With a non-null id, the file is looked up from that id and
    // origFile is ignored. With a null id, the id is derived from origFile, which must then lie
    // under rootDir.
    @SuppressLint("NewApi")
    private void includeFile(final MatrixCursor result, final String origDocId, final File origFile)
            throws FileNotFoundException {
        final String docId;
        final File file;
        if (origDocId == null) {
            docId = getDocIdForFile(origFile);
            file = origFile;
        } else {
            docId = origDocId;
            file = getFileForDocId(docId);
        }

        int flags = 0;

        // Directories get grid display and, when writable, child creation; writable plain files
        // can be written and deleted.
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_PREFERS_GRID;

            if (file.canWrite()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
        } else if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }

        final String displayName = file.getName();
        final String mimeType = getMimeType(file);
        // Images and sqlite files advertise thumbnails, which openDocumentThumbnail serves from
        // cacheDir at the same relative path, so a request fails unless such a file exists there.
        if (mimeType.startsWith("image/")) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        } else if (TextUtils.equals(mimeType, "application/x-sqlite-3")) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);

        // COLUMN_ICON is optional
        row.add(Document.COLUMN_ICON, GtmDrawables.ic_launcher_ga);
    }

    // Always true, so queryRoots always publishes the single root row.
    private boolean isRootEnabled() {
        return true;
    }

    private static String[] getRootProjection(final String[] projection) {
        return projection != null ? projection : rootProjection;
    }

    /**
     * Given the document id string, return the file associated with it.
     */
    private File getFileForDocId(final String docId) throws FileNotFoundException {
        File target = this.rootDir;
        // The bare root id maps straight to the data directory.
        if (docId.equals("root:")) {
            return target;
        }

        // The search starts at index 1, so a colon in the first position is never taken as the
        // separator. The text before the separator is not compared, so "x:a.db" resolves like
        // "root:a.db". Example: "root:a/b.db" gives splitIndex 4 and path "a/b.db".
        final int splitIndex = docId.indexOf(':', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("Missing root for " + docId);
        } else {
            final String path = docId.substring(splitIndex + 1);
            target = resolveInside(target, path);
            // Ids for nonexistent files throw, so callers only ever receive an existing file.
            if (!target.exists()) {
                throw new FileNotFoundException("Missing file for " + docId + " " + path);
            }
        }

        return target;
    }

    /**
     * Resolves the given relative path against the base directory and makes
     * sure the result does not lie outside of that directory.
     */
    private static File resolveInside(final File base, final String path) throws FileNotFoundException {
        // Canonical paths resolve "..", "." and symbolic links before the containment check.
        final File target = new File(base, path);
        final String basePath;
        final String targetPath;
        try {
            basePath = base.getCanonicalPath();
            targetPath = target.getCanonicalPath();
        } catch (final IOException e) {
            throw new FileNotFoundException("Unable to resolve " + path);
        }
        // Adding the separator stops a sibling such as "/data/expsold" from passing as inside
        // "/data/exps". Example: base "/data/exps" with path "../x" canonicalizes to "/data/x",
        // fails both checks and throws.
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new FileNotFoundException("Invalid path " + path);
        }
        // Returns the File built from base and path, not its canonical form.
        return target;
    }

    // Builds a newline-terminated list; with its one entry the result is
    // "application/x-sqlite-3\n", which is advertised as the root's MIME types.
    private String getSupportedMimeTypes(File parent) {
        final Set<String> mimeTypes = new HashSet<String>();
        mimeTypes.add("application/x-sqlite-3");

        final StringBuilder mimeTypesString = new StringBuilder();
        for (final String mimeType : mimeTypes) {
            mimeTypesString.append(mimeType).append("\n");
        }

        return mimeTypesString.toString();
    }

    private static String[] getDocumentProjection(final String[] projection) {
        return projection != null ? projection : documentProjection;
    }

    // Parses the id like getFileForDocId but resolves against cacheDir and has no "root:"
    // shortcut: "root:a/b.db" yields cacheDir/a/b.db, and plain "root:" yields cacheDir itself.
    private File getCacheFileForDocId(final String docId) throws FileNotFoundException {
        File target = this.cacheDir;
        final int splitIndex = docId.indexOf(':', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("Missing root for " + docId);
        } else {
            final String path = docId.substring(splitIndex + 1);
            target = resolveInside(target, path);
            if (!target.exists()) {
                throw new FileNotFoundException("Missing file for " + docId
                                                + " at " + target);
            }
        }

        return target;
    }

    /**
     * Get a file's document ID
     */
    private String getDocIdForFile(File file) {
        // Inverse of getFileForDocId. The root's own path becomes "root:". Otherwise the root
        // prefix and its following separator are cut off, so rootDir "/data/exps" and file
        // "/data/exps/a/b.db" give "root:a/b.db". The substring is only right when the absolute
        // path starts with rootDir's path.
        final String absPath  = file.getAbsolutePath();
        final String rootPath = rootDir.getPath();
        final String path = rootPath.equals(absPath) ? "" :
                            rootPath.endsWith("/") ? absPath.substring(rootPath.length()) :
                            absPath.substring(rootPath.length() + 1);
        return "root:" + path;
    }

    @Override
    public String createDocument(final String parentDocumentId, String mimeType,
                                 String displayName) throws FileNotFoundException {
        final File parent = getFileForDocId(parentDocumentId);
        // The name is resolved inside the parent folder, so a display name like "../x" is rejected
        // with FileNotFoundException.
        final File file = resolveInside(new File(parent.getPath()), displayName);
        try {
            // The directory MIME type creates a folder; any other type creates an empty file.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                file.mkdir();
            } else {
                file.createNewFile();
            }
            file.setWritable(true);
            file.setReadable(true);
        } catch (final IOException e) {
            throw new FileNotFoundException("Failed to create document with name " +
                                            displayName + " and documentId " + parentDocumentId);
        }
        // The returned id is derived from the new file's path, so it round-trips through
        // getFileForDocId.
        return getDocIdForFile(file);
    }

    @Override
    public void deleteDocument(final String documentId) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        // File.delete returns false for a non-empty directory, so deleting a folder that has
        // contents throws.
        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete document with id " + documentId);
        }
    }

    @Override
    public String getDocumentType(final String documentId) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        return getMimeType(file);
    }

    @Override
    public boolean onCreate() {
        // Both paths come from SensorUtils. mkdir creates only the last path segment, so each
        // parent must already exist.
        this.rootDir = new File(SensorUtils.getDataModelDir(getContext()));
        this.cacheDir = new File(SensorUtils.getThumbsDir(getContext()));
        this.rootDir.mkdir();
        this.rootDir.setExecutable(true);
        this.rootDir.setWritable(true);
        this.rootDir.setReadable(true);

        this.cacheDir.mkdir();
        this.cacheDir.setExecutable(true);
        this.cacheDir.setWritable(true);
        this.cacheDir.setReadable(true);

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public ParcelFileDescriptor openDocument(final String documentId,
                                             final String mode,
                                             final CancellationSignal signal) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);

        // parseMode turns strings such as "r", "w", "rw" or "wt" into descriptor flags.
        final int pfdMode = ParcelFileDescriptor.parseMode(mode);
        ParcelFileDescriptor fd;
        // Any mode containing 'w' counts as a write, including "rw", "wt" and "rwt".
        boolean isWrite = (mode.indexOf('w') != -1);
        if (isWrite) {
            // The close listener is delivered through this main-looper handler when the client
            // closes the writable descriptor.
            final Handler handler = new Handler(getContext().getMainLooper());
            try {
                fd = ParcelFileDescriptor.open(file, pfdMode, handler,
                                               new ParcelCloseListener(this));
            } catch (final IOException e) {
                throw new FileNotFoundException("Failed to open document with id " + documentId +
                                                " and mode " + mode);
            }
        } else {
            // Read-only opens attach no close listener.
            fd = ParcelFileDescriptor.open(file, pfdMode);
        }

        return fd;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(final String docId,
            final Point sizeHint, final CancellationSignal signal)
            throws FileNotFoundException {
        // The thumbnail lives under cacheDir at the document's relative path.
        final File thumb = getCacheFileForDocId(docId);
        final ParcelFileDescriptor pfd =
                ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with UNKNOWN_LENGTH exposes the whole thumbnail file.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Cursor queryChildDocuments(final String parentDocumentId,
                                      final String[] projection,
                                      final String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        final File parent = getFileForDocId(parentDocumentId);
        // Lists only direct children; each row's id is derived from the child's path.
        for (final File file : parent.listFiles()) {
            // Adds the file's display name, MIME type, size, and so on.
            includeFile(result, null, file);
        }
        return result;
    }

    @Override
    public Cursor queryDocument(final String documentId, final String[] projection)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        includeFile(result, documentId, null);
        return result;
    }

    @Override
    public Cursor queryRecentDocuments(final String rootId, final String[] projection)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        // rootId is parsed like a document id, so "root:" starts the walk at rootDir.
        final File parent = getFileForDocId(rootId);

        // Create a queue to store the most recent documents,
        // which orders by last modified, newest first.
        final PriorityQueue<File> lastModifiedFiles =
                new PriorityQueue<File>(5, new ExperimentFileComparator(this));

        // Iterate through all files and directories
        // in the file structure under the root data directory
        // and add every file to the queue.
        final LinkedList<File> pending = new LinkedList<File>();
        // Breadth-first walk: directories expand into their children and only regular files are
        // queued, so folders never appear among recent results.
        pending.add(parent);
        while (!pending.isEmpty()) {
            final File file = pending.removeFirst();
            if (file.isDirectory()) {
                Collections.addAll(pending, file.listFiles());
            } else {
                lastModifiedFiles.add(file);
            }
        }

        // To add the files to the cursor, remove them from the Priority Queue.
        // We will get the last 6 most recently modified files.
        final int recentCount = Math.min(6, lastModifiedFiles.size());
        for (int i = 0; i < recentCount; i++) {
            // Each remove yields the newest file still in the queue.
            final File file = lastModifiedFiles.remove();
            includeFile(result, null, file);
        }

        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public Cursor queryRoots(final String[] projection) {
        final MatrixCursor result = new MatrixCursor(getRootProjection(projection));

        if (isRootEnabled()) {
            final MatrixCursor.RowBuilder row = result.newRow();
            // These columns are required
            row.add(Root.COLUMN_ROOT_ID, "root:");
            row.add(Root.COLUMN_SUMMARY, "Acme Experiments");
            // These flags advertise creation, recents and search, which are served by
            // createDocument, queryRecentDocuments and querySearchDocuments.
            row.add(Root.COLUMN_FLAGS,
                    Root.FLAG_SUPPORTS_CREATE |
                    Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH );
            row.add(Root.COLUMN_TITLE, getContext().getString(StringResources.saved_experiments));
            // Evaluates to "root:", the id that getFileForDocId maps back to rootDir.
            row.add(Root.COLUMN_DOCUMENT_ID, getDocIdForFile(rootDir));
            row.add(Root.COLUMN_MIME_TYPES, getSupportedMimeTypes(rootDir));
            // Free bytes on the partition that holds rootDir.
            row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir.getFreeSpace());

            // COLUMN_ICON is optional
            row.add(Root.COLUMN_ICON, GtmDrawables.ic_launcher_ga);
        }
        return result;
    }

    @Override
    public Cursor querySearchDocuments(final String rootId, final String query,
                                       final String[] projection) throws FileNotFoundException {
        // Create a cursor with the requested projection, or the default.
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        // The root id is parsed like a document id, so the search starts at the directory it
        // names.
        final File parent = getFileForDocId(rootId);

        // This implementation searches file names for the query and
        // doesn't rank search results, so we can stop as soon as we find a
        // sufficient number of matches.

        int maxFiles = 20;
        int count = 0;

        // Iterate through all files in the file structure under the root until
        // we reach the maxFiles.
        final LinkedList<File> pending = new LinkedList<File>();
        // Start by adding the parent to the list of files to be processed
        pending.add(parent);
        // Do while we still have unexamined files, and fewer
        // than 20 matches.
        while (!pending.isEmpty() && count < maxFiles) {
            final File file = pending.removeFirst();
            // If the file is a directory, add its children to the list of
            // pending files to be processed.
            if (file.isDirectory()) {
                // Directories are expanded but never matched; only file names are compared with
                // the query.
                Collections.addAll(pending, file.listFiles());
            } else {
                // If the file name contains the search terms,
                // include it in the cursor.
                final Locale loc = getContext().getResources().
                        getConfiguration().locale;
                // Match case-insensitively in the current locale
                if (file.getName().toLowerCase(loc).contains(query.toLowerCase(loc))) {
                    // Take that file and add the docId as a row
                    includeFile(result, null, file);
                    // When count reaches 20 the loop stops, even if entries remain unvisited.
                    count++;
                } // if end
            } // if end
        } // end while

        return result;
    }
}
