package com.dalberix.worker;

import android.content.Context;

import java.io.IOException;

/**
 * The device worker token, kept as "token" in the private identity preferences.
 */
final class Vault {
    private Vault() {
    }

    /**
     * A blank token keeps the stored one.
     */
    static void save(Context context, String token) throws IOException {
        if (token.trim().isEmpty()) {
            return;
        }
        boolean saved = context.getSharedPreferences("identity", Context.MODE_PRIVATE).edit()
            .putString("token", token.trim()).commit();
        if (!saved) {
            throw new IOException("Worker token could not be persisted");
        }
    }

    static String read(Context context) {
        String token = context.getSharedPreferences("identity", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            throw new IllegalStateException("No device worker token is stored");
        }
        return token;
    }
}
