package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth's user. FirebaseAuth keeps one instance per account as the
 * service's record; the signed-in user is a copy that sees changes made elsewhere after reload().
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    String displayName;
    boolean emailVerified;
    long creationTimestamp;
    long lastSignInTimestamp;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    void copyFrom(FirebaseUser account) {
        displayName = account.displayName;
        emailVerified = account.emailVerified;
        creationTimestamp = account.creationTimestamp;
        lastSignInTimestamp = account.lastSignInTimestamp;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** An e-mail account has no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(creationTimestamp, lastSignInTimestamp);
    }

    /**
     * No mail leaves this machine: the link the mail carries counts as followed at once, so the
     * account is verified, and this user sees it after reload().
     */
    public Task<Void> sendEmailVerification() {
        FirebaseUser account = FirebaseAuth.getInstance().accounts.get(uid);
        if (account == null) return noAccount();
        account.emailVerified = true;
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        FirebaseUser account = FirebaseAuth.getInstance().accounts.get(uid);
        if (account == null) return noAccount();
        copyFrom(account);
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        FirebaseUser account = FirebaseAuth.getInstance().accounts.get(uid);
        if (account == null) return noAccount();
        if (request.displayName != null) {
            account.displayName = request.displayName;
            displayName = request.displayName;
        }
        return Tasks.forResult(null);
    }

    /** Deletes the account and signs it out. */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.accounts.remove(uid) == null) return noAccount();
        if (auth.currentUser != null && uid.equals(auth.currentUser.uid)) auth.currentUser = null;
        return Tasks.forResult(null);
    }

    private Task<Void> noAccount() {
        return Tasks.forException(new IllegalStateException("There is no account for user " + uid));
    }
}
