/*
 * Opens the app's local store, with an optional encryption key, and on migration has Friend,
 * Footfall, Lead and Message create their tables.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.StringUtil;

import java.io.File;

public class LocalStore extends Store {
    @Nullable
    private static String calculateEncryptionKey() {
        String encryptionKey = null;
        if (Product.getInstance().encryptsLocalStore()) {
            // the key for the database, a fixed salt combined with a random key created once per install
            encryptionKey = Prefs.sharedInstance().getLocalDbEncryptionKey();
            if (encryptionKey == null) {
                encryptionKey = StringUtil.randomReadableString(64);
                Prefs.sharedInstance().setLocalDbEncryptionKey(encryptionKey);
            }
            encryptionKey = StringUtil.md5("ribs:::" + encryptionKey);
        }
        return encryptionKey;
    }

    LocalStore(File externalCacheFolder, String pid) {
        super(Type.LOCAL, externalCacheFolder, calculateEncryptionKey(), pid);
    }

    protected void migrate() {
        Friend.migrate(this);
        Footfall.migrate(this);
        Lead.migrate(this);
        Message.migrate(this);
    }
}
