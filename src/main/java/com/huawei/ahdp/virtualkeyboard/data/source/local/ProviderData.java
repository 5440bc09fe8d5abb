/*
 * Defines the keyboard content provider's MIME types, table names and column names, and builds
 * each table's URI from an authority derived from the app's package name, so every app that
 * packages this code addresses its own provider.
 */
package com.huawei.ahdp.virtualkeyboard.data.source.local;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderData {
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.keyboardprovider.keyboard";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.keyboardprovider.keyboard";

    private ProviderData() {
    }

    public static final class KeyboardColumns implements BaseColumns {
        public static final String TABLE_NAME = "keyboard";

        public static final String KEYBOARD_NAME = "name";

        public static final String KEYBOARD_CATEGORY_NAME = "category_name";

        public static final String KEYBOARD_CATEGORY_ID = "category_id";

        /**
         * Holds 1 for built-in keyboards and 0 for user ones. updateKeyboard spells "officical" in
         * a literal where clause, so changing this constant alone would not change that query.
         */
        public static final String KEYBOARD_OFFICIAL = "officical";

        public static final String KEYBOARD_USER_ID = "user_id";

        /**
         * Has the same value as BaseColumns._ID, which this class inherits.
         */
        public static final String KEYBOARD_ID = "_id";

        public static final String KEYBOARD_LAYOUT_DATA = "keyboard_layout";

        public static final String DEFAULT_SORT_ORDER = "_id asc";

        public static Uri getContentUri(Context context) {
            return Uri.parse("content://" + getAuthority(context) + "/" + TABLE_NAME);
        }
    }

    public static final class CategoryColumns implements BaseColumns {

        public static final String TABLE_NAME = "keyboard_category";

        public static final String CATEGORY_NAME = "name";

        /**
         * These category MIME types are the same strings as the keyboard ones in CONTENT_TYPE and
         * CONTENT_ITEM_TYPE.
         */
        public static final String CONTENT_TYPE_LIST_CATEGORY =
                "vnd.android.cursor.dir/vnd.keyboardprovider.keyboard";

        public static final String CONTENT_TYPE_ITEM_CATEGORY =
                "vnd.android.cursor.item/vnd.keyboardprovider.keyboard";

        public static final String DEFAULT_SORT_ORDER = "_id asc";

        public static Uri getContentUri(Context context) {
            return Uri.parse("content://" + getAuthority(context) + "/" + TABLE_NAME);
        }
    }

    /**
     * The authority depends on the running package, so the provider's declared authority must
     * follow the same pattern for these URIs to resolve.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".keyboard_contentProvider";
    }
}
