package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Cloud Storage reference: uploads copy a local file to the store, downloads copy
 * it back; a download of a missing file fails.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * Slashes in the child path are kept as given, whereas Firebase strips leading, trailing and
     * doubled ones.
     */
    public StorageReference child(String childPath) {
        return new StorageReference(root, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /**
     * Copies before returning, so the task is already complete; Firebase uploads in the
     * background.
     */
    public Task<Void> putFile(Uri file) {
        File stored = new File(root, path);
        stored.getParentFile().mkdirs();
        try {
            copy(new File(file.getPath()), stored);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(new StorageException(e.getMessage()));
        }
    }

    public Task<Void> getFile(File destination) {
        File stored = new File(root, path);
        if (!stored.exists()) {
            return Tasks.forException(new StorageException("Object does not exist at location."));
        }
        try {
            copy(stored, destination);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(new StorageException(e.getMessage()));
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.exists()) throw new FileNotFoundException(from.getPath());
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }
}
