package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for FirebaseUI Auth: its sign-in intent opens SignInActivity, a plain screen that signs
 * a user in by e-mail. Providers, logo, theme, terms and Smart Lock are taken and not used.
 */
public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private String defaultEmail;

        private IdpConfig() {
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class EmailBuilder {
            private String defaultEmail;

            /** The e-mail the sign-in screen starts with. */
            public EmailBuilder setDefaultEmail(String email) {
                defaultEmail = email;
                return this;
            }

            public IdpConfig build() {
                IdpConfig config = new IdpConfig();
                config.defaultEmail = defaultEmail;
                return config;
            }
        }
    }

    public class SignInIntentBuilder {
        private String defaultEmail;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            for (IdpConfig provider : providers) {
                if (provider.defaultEmail != null) defaultEmail = provider.defaultEmail;
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean credentials, boolean hints) {
            return this;
        }

        /** The application comes from the running process, as the real library finds its own. */
        public Intent build() {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                return new Intent(application, SignInActivity.class).putExtra(IdpResponse.EXTRA_EMAIL, defaultEmail);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
