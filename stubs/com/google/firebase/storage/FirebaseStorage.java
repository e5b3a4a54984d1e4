package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Cloud Storage for Firebase (a server): a file store kept in a folder of its own,
 * one path per file, as the app's account backups need it.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseStorage(application.getDir("firebase_storage_stand_in", Context.MODE_PRIVATE));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
