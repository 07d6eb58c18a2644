/*
 * init keeps the application context in one shared instance. scanDirectory walks the tree
 * depth-first through child-document queries, opens each non-directory read-only, and detaches its
 * fd into a fixed-size batch. Full batches, and finally the partial one, go to the handler.
 * disable stops the walk between rows. getFilesCount counts the same tree without opening files.
 */
package com.telsarix.enginesdk.b;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.util.Arrays;

/**
 * Walks a scoped-storage document tree for the scan engine, which calls these methods back by the
 * names in ST.n (slots 143 to 146). Files are opened one by one and their descriptors are handed
 * to the BatchHandler batchSize at a time.
 */
public class StorageAccessManager {
    /**
     * Public and read while scanning; it is also passed as the state argument of handleBatch. A
     * value of 0 makes the first fd store throw, so scanDirectory returns -1.
     */
    public static int batchSize = 100;
    private static StorageAccessManager instance;

    private Context context;
    /**
     * volatile so a disable from another thread is seen by the walk loop at its next row.
     */
    private volatile boolean enabled = true;

    public StorageAccessManager() {
    }

    public static synchronized void init(Context context) {
        instance = new StorageAccessManager();
        // The application context is kept so the shared instance does not hold an Activity.
        instance.context = context.getApplicationContext();
    }

    public static synchronized StorageAccessManager getInstance() {
        return instance;
    }

    public void release() {
        // Disabling first stops any running walk. The instance is cleared only if it is still this
        // one, so a newer init is not undone.
        disable();
        synchronized (StorageAccessManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * @return the number of files handed over, or a negative value on error
     */
    public int scanDirectory(Uri treeUri, BatchHandler batchHandler) {
        int[] batch = new int[batchSize];
        // count[0] is the total of files handed over and count[1] the fds in the current batch.
        // Arrays let the recursive walk update both.
        int[] count = {0, 0};
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (walk(treeUri, docId, batchHandler, batch, count) < 0) {
                return -1;
            }
            // Hands over the remainder. With 250 files and batchSize 100, two full batches go out
            // during the walk, 50 fds go out here in an array of length 50, and 250 is returned.
            if (count[1] > 0) {
                batchHandler.handleBatch(batchSize, Arrays.copyOf(batch, count[1]));
            }
            // After disable this covers only the files opened before the stop, still returned as a
            // normal result.
            return count[0];
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public long getFilesCount(Uri treeUri) {
        try {
            // -1 on any exception, such as a Uri that is not a document tree.
            return count(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    private int walk(Uri treeUri, String docId, BatchHandler handler, int[] batch, int[] count) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null);
        if (c == null) {
            // A null cursor is treated as an empty directory.
            return 0;
        }
        try {
            // enabled is checked before every row, so disable stops in mid-directory. Each parent
            // level stops too, because its own check fails.
            while (enabled && c.moveToNext()) {
                String childId = c.getString(0);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1))) {
                    if (walk(treeUri, childId, handler, batch, count) < 0) {
                        return -1;
                    }
                    continue;
                }
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, childId), "r");
                if (pfd == null) {
                    continue;
                }
                // Detaching gives ownership of the fd to whoever receives the batch; the
                // ParcelFileDescriptor no longer closes it.
                batch[count[1]++] = pfd.detachFd();
                count[0]++;
                if (count[1] == batchSize) {
                    // The array is reused for the next fds, so the handler gets a clone. A
                    // negative reply aborts the whole walk.
                    if (handler.handleBatch(batchSize, batch.clone()) < 0) {
                        return -1;
                    }
                    count[1] = 0;
                }
            }
        } finally {
            c.close();
        }
        return 0;
    }

    private long count(Uri treeUri, String docId) {
        Cursor c = context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null);
        if (c == null) {
            return 0;
        }
        long n = 0;
        try {
            while (c.moveToNext()) {
                // A directory adds its recursive count and every other row adds one. disable is
                // not checked, and files that cannot be opened still count, so this can exceed
                // scanDirectory's result.
                n += DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1)) ? count(treeUri, c.getString(0)) : 1;
            }
        } finally {
            c.close();
        }
        return n;
    }
}
