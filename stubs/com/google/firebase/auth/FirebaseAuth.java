package com.google.firebase.auth;

import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth: a plain sign-in service kept in memory. It holds the accounts (the
 * service's own records) and the signed-in user, a copy of one of them that reload() refreshes.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** The accounts by uid. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * The stand-in's own sign-in by e-mail, called by its sign-in screen. The first sign-in of an
     * e-mail creates the account (uid derived from the e-mail) and, as the service's backend does
     * at sign-up, writes users/{uid} and users/{uid}/data/connection to Firestore.
     */
    public FirebaseUser signIn(String email, String name) {
        email = email.trim().toLowerCase(Locale.ROOT);
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        long now = System.currentTimeMillis();
        FirebaseUser account = accounts.get(uid);
        if (account == null) {
            account = new FirebaseUser(uid, email);
            account.displayName = name == null || name.trim().isEmpty() ? null : name.trim();
            account.creationTimestamp = now;
            accounts.put(uid, account);
            Map<String, Object> profile = new HashMap<>();
            profile.put("name", account.displayName);
            profile.put("email", email);
            profile.put("photoUrl", "");
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            firestore.document("users/" + uid).set(profile);
            firestore.document("users/" + uid + "/data/connection").set(Collections.singletonMap("online", false));
        }
        account.lastSignInTimestamp = now;
        currentUser = new FirebaseUser(uid, email);
        currentUser.copyFrom(account);
        return currentUser;
    }
}
