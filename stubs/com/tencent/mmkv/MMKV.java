// Stand-in for MMKV (com.tencent:mmkv): its served package is a native Android library that cannot
// load on the JVM. Only the members MMKVHelper calls are here; each ID is kept in the app's own
// storage (a private preferences file of its own), so values persist across new instances.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static Context context;
    private final SharedPreferences storage;

    private MMKV(SharedPreferences storage) {
        this.storage = storage;
    }

    /**
     * Returns nothing here, unlike MMKV, whose initialize returns its root storage directory.
     */
    public static void initialize(Context context) {
        MMKV.context = context.getApplicationContext();
    }

    public static MMKV mmkvWithID(String id) {
        if (context == null) throw new IllegalStateException("MMKV.initialize() was not called");
        return new MMKV(context.getSharedPreferences("mmkv." + id, Context.MODE_PRIVATE));
    }

    public String decodeString(String key, String defaultValue) {
        return storage.getString(key, defaultValue);
    }

    public boolean encode(String key, String value) {
        return storage.edit().putString(key, value).commit();
    }
}
