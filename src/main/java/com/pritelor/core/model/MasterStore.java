/*
 * Opens the master local store. It derives the store's encryption key before the superclass
 * constructor runs, and it migrates DataSet and then DataSetCategory when Store calls migrate.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.StringUtil;

import java.io.File;

public class MasterStore extends Store {

    /**
     * Returns null when the product does not encrypt the local store. Otherwise it creates a
     * random 64-character salt on the first run and saves it in prefs, so later launches derive
     * the same MD5 key from the fixed prefix plus that salt.
     */
    @Nullable
    private static String calculateEncryptionKey() {
        String encryptionKey = null;
        if (Product.getInstance().encryptsLocalStore()) {
            encryptionKey = Prefs.sharedInstance().getMasterDbEncryptionKey(); // acts as a salt for the real key
            if (encryptionKey == null) {
                encryptionKey = StringUtil.randomReadableString(64);
                Prefs.sharedInstance().setMasterDbEncryptionKey(encryptionKey);
            }
            // convert the now-valid salt into a key
            encryptionKey = StringUtil.md5("hotdog:::" + encryptionKey);
        }
        return encryptionKey;
    }

    MasterStore(File filename) {
        super(Store.Type.MASTER, filename, calculateEncryptionKey(), null);
    }

    @Override
    protected void migrate() {
        DataSet.migrate(this);
        DataSetCategory.migrate(this);
    }

}
