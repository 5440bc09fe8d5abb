/*
 * Stores and reads virtual game keyboards and their categories through a content provider whose
 * table URIs come from ProviderData, converting between GameKeyboard objects and ContentValues or
 * cursor rows. User keyboards are matched on name, an official flag of 0 and the current user id
 * from HwVirtualKeyBoardManager, while built-in keyboards carry an official flag of 1.
 * initKeyboardsIfVersionChanged compares a version string resource with a stored preference. When
 * they differ, it deletes keyboard rows without a user id and all categories. It then reloads the
 * data on a background executor: it reads a bundled JSON asset, inserts one category per entry,
 * and bulk-inserts each category's keyboards, whose layout text comes from further asset files.
 * getCategories reads the categories back and attaches each one's official keyboards and their
 * count.
 */
package com.huawei.ahdp.virtualkeyboard.data.source.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.data.po.Category;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.KeyboardsDataSource;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardExecutorService;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardsLocalDataSource implements KeyboardsDataSource {

    private static final String TAG = "KeyboardsLocalDataSource";

    private Context appContext;

    public KeyboardsLocalDataSource(Context context) {
        // Keeps the application context rather than the caller's one, so this source does not hold
        // on to a short-lived Activity or Service.
        appContext = context.getApplicationContext();
    }

    /**
     * update in database
     */
    @Override
    public int updateKeyboard(GameKeyboard gameKeyboard) {
        // A null keyboard yields -1, which callers can tell apart from the 0 the resolver returns
        // when no row matched.
        if (null == gameKeyboard) {
            LogUtil.d(TAG, "updateKeyboardByName fail gameKeyboard is null");
            return -1;
        }

        ContentValues values = new ContentValues();
        fillKeyboardContentValues(values, gameKeyboard);

        // Rows are matched by name, not by id, and only among user keyboards (officical=0) of the
        // current user. Built-in keyboards and other users' rows are never changed. The result is
        // the number of rows updated.
        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);
        return appContext.getContentResolver()
                .update(uri, values, "name=? and officical=0 and user_id=?",
                        new String[]{gameKeyboard.getName(), HwVirtualKeyBoardManager.getInstance().getUserId()});
    }

    /**
     * save in database
     */
    @Override
    public long insertKeyboard(GameKeyboard gameKeyboard) {
        if (null == gameKeyboard) {
            LogUtil.d(TAG, "saveKeyboard fail gameKeyboard is null");
            return -1;
        }

        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);

        ContentValues values = new ContentValues();
        fillKeyboardContentValues(values, gameKeyboard);

        // insert returns null when the provider does not create a row, and -1 then signals
        // failure.
        Uri insertUri = appContext.getContentResolver().insert(uri, values);
        if (insertUri == null) {
            return -1;
        }

        LogUtil.d(TAG, "saveKeyboard success rowId--->" + ContentUris.parseId(insertUri) + "");
        // The new row id is the last path segment of the returned URI, so a URI ending in
        // /keyboard/7 gives 7.
        return ContentUris.parseId(insertUri);
    }

    /**
     * delete a keyboard by its id
     */
    @Override
    public int deleteKeyboard(GameKeyboard gameKeyboard) {
        if (null == gameKeyboard) {
            LogUtil.d(TAG, "deleteKeyboard fail gameKeyboard is null");
            return -1;
        }

        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);
        // Only _id is matched, so name, owner and official flag play no part. The count is 0 when
        // no row has that id.
        int count = appContext.getContentResolver()
                .delete(uri, ProviderData.KeyboardColumns.KEYBOARD_ID + "=?", new String[]{gameKeyboard.getId() + ""});

        LogUtil.d("TAG", "count -->" + count);
        return count;
    }

    @Override
    public boolean hasKeyboard(String keyBoardName) {
        // A null or empty name throws, unlike the other lookups here, which return a sentinel
        // value instead.
        if (TextUtils.isEmpty(keyBoardName)) {
            throw new IllegalArgumentException("keyboardName can't null");
        }

        boolean isKeyExits = false;
        final ContentResolver resolver = appContext.getContentResolver();
        Uri proj = ProviderData.KeyboardColumns.getContentUri(appContext);
        // Only the current user's non-official keyboards with this exact name count. A null cursor
        // makes toKeyboardList return null, which reports false.
        try (Cursor cursor = resolver.query(proj,
                new String[]{ProviderData.KeyboardColumns.KEYBOARD_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL,
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA},
                ProviderData.KeyboardColumns.KEYBOARD_NAME + "=? and " +
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL + "=0 and " +
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID + "=?",
                new String[]{keyBoardName, HwVirtualKeyBoardManager.getInstance().getUserId()}, null)) {
            List<GameKeyboard> list = toKeyboardList(cursor);
            if (list != null && !list.isEmpty()) {
                isKeyExits = true;
            }
        }

        return isKeyExits;
    }

    @Override
    public List<GameKeyboard> getKeyboardsByCategory(String userId) {

        // Despite the method name, the filter is the user id, not a category. An empty or null id
        // returns an empty list without querying, while a query that yields no cursor returns null
        // through toKeyboardList.
        if (TextUtils.isEmpty(userId)) {
            return new ArrayList<>(1);
        }

        final ContentResolver resolver = appContext.getContentResolver();
        Uri proj = ProviderData.KeyboardColumns.getContentUri(appContext);
        try (Cursor cursor = resolver.query(proj,
                new String[]{ProviderData.KeyboardColumns.KEYBOARD_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL,
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA},
                ProviderData.KeyboardColumns.KEYBOARD_USER_ID + "=? ",
                new String[]{userId}, null)) {
            return toKeyboardList(cursor);
        }
    }

    @Override
    public int countKeyboards(String userId) {
        if (TextUtils.isEmpty(userId)) {
            LogUtil.d(TAG, "getKeyboardCountByUserId fail userId is null ");
            return 0;
        }
        int keyboardCount = 0;
        final ContentResolver resolver = appContext.getContentResolver();
        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);
        // The single aggregate column makes the cursor hold one row whose column 0 is the number
        // of keyboard rows for this user.
        try (Cursor cursor = resolver.query(uri,
                new String[]{"count(*) AS count"},
                ProviderData.KeyboardColumns.KEYBOARD_USER_ID + "=?",
                new String[]{userId}, null)) {
            if (null == cursor) {
                return keyboardCount;
            }
            cursor.moveToFirst();
            keyboardCount = cursor.getInt(0);
            LogUtil.d(TAG, "getKeyboardCountByUserId count = " + keyboardCount);
        }
        return keyboardCount;
    }

    /**
     * Reads an asset as UTF-8 and joins its lines with the line breaks dropped. On an IOException
     * it returns whatever was read so far, which is an empty string when the asset cannot be
     * opened; initInternalKeyboardData treats that empty result as failure.
     */
    private String readJsonFromFile(String jsonName) {
        LogUtil.d(TAG, "getJsonFromFile jsonName:" + jsonName);
        StringBuilder jsonString = new StringBuilder(16);
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(appContext.getAssets().open(jsonName), StandardCharsets.UTF_8))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
        } catch (IOException e) {
            LogUtil.d("HDPLOG:", "getJsonFromFile 解析json异常");
        }
        return jsonString.toString();
    }

    /**
     * Returns null for a null cursor, and otherwise one GameKeyboard per remaining row, possibly
     * none. Columns are looked up by name, so the projection must include all seven keyboard
     * columns. The stored category name becomes the description, and official is true only when
     * the stored value is exactly 1.
     */
    private List<GameKeyboard> toKeyboardList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<GameKeyboard> list = new ArrayList<GameKeyboard>(1);
        GameKeyboard.Builder keyboardBuilder;
        // moveToNext starts from the position before the first row, so a fresh cursor is read from
        // its first row onward.
        while (cursor.moveToNext()) {
            keyboardBuilder = new GameKeyboard.Builder();
            keyboardBuilder.setId(cursor.getLong(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_ID)))
                    .setCategoryId(cursor.getLong(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID)))
                    .setDescription(cursor
                            .getString(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME)))
                    .setName(cursor.getString(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_NAME)))
                    .setOfficial(cursor.getInt(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL)) == 1)
                    .setConfig(
                            cursor.getString(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA)))
                    .setUserId(
                            cursor.getString(cursor.getColumnIndex(ProviderData.KeyboardColumns.KEYBOARD_USER_ID)));
            list.add(keyboardBuilder.build());
        }
        return list;
    }

    private List<GameKeyboard> parseGameKeyboards(JSONArray keyboards, Category category) {
        if (null == keyboards || keyboards.length() == 0) {
            return null;
        }

        int size = keyboards.length();
        List<GameKeyboard> list = new ArrayList<>(1);
        GameKeyboard.Builder keyboardBuilder;
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = keyboards.optJSONObject(i);
            keyboardBuilder = new GameKeyboard.Builder();
            keyboardBuilder
                    .setName(jsonObject.optString("name"))
                    .setExtraData(jsonObject.optString("keyboardLayoutFile"))
                    .setConfig(readJsonFromFile("gameKeyBoard/" + jsonObject.optString("keyboardLayoutFile")))
                    .setCategoryId(category.getCategoryId())
                    .setDescription(category.getCategoryName())
                    .setOfficial(true);
            list.add(keyboardBuilder.build());
        }
        return list;
    }

    @Override
    public List<Category> getCategories() {
        final ContentResolver resolver = appContext.getContentResolver();
        Uri proj = ProviderData.CategoryColumns.getContentUri(appContext);
        // Besides this query, each category row triggers two more queries, one for its keyboards
        // and one for their count, so the number of provider calls grows with the number of
        // categories.
        try (Cursor cursor = resolver.query(proj, new String[]{ProviderData.CategoryColumns._ID,
                ProviderData.CategoryColumns.CATEGORY_NAME}, null, null, null)) {
            List<Category> categoryList = new ArrayList<>(1);
            if (null == cursor) {
                return categoryList;
            }

            Category category;
            while (cursor.moveToNext()) {
                category = new Category(cursor.getLong(cursor.getColumnIndex(ProviderData.CategoryColumns._ID)),
                        cursor.getString(cursor.getColumnIndex(ProviderData.CategoryColumns.CATEGORY_NAME)));
                // Only official keyboards (flag 1) are attached, so a user's keyboards saved under
                // the same category id do not appear here.
                category.setKeyboards(getKeyboardsByCategoryId(category.getCategoryId(), true));
                category.setCount(getKeyboardCountByCategoryId(category.getCategoryId()));
                categoryList.add(category);
            }

            return categoryList;
        }
    }

    /**
     * Returns the first row with this _id, or null when no row matches or the query gives no
     * cursor.
     */
    public GameKeyboard getKeyboardById(long keyboardId) {
        final ContentResolver resolver = appContext.getContentResolver();
        Uri proj = ProviderData.KeyboardColumns.getContentUri(appContext);
        try (Cursor cursor = resolver.query(proj,
                new String[]{ProviderData.KeyboardColumns.KEYBOARD_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL,
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA},
                ProviderData.KeyboardColumns.KEYBOARD_ID + "=? ", new String[]{keyboardId + ""}, null)) {
            List<GameKeyboard> list = toKeyboardList(cursor);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    public List<GameKeyboard> getKeyboardsByCategoryId(long categoryId, boolean isOfficial) {
        final ContentResolver resolver = appContext.getContentResolver();
        Uri proj = ProviderData.KeyboardColumns.getContentUri(appContext);
        // isOfficial becomes the selection argument "1" or "0", the same values that
        // fillKeyboardContentValues and saveKeyboards write.
        try (Cursor cursor = resolver.query(proj,
                new String[]{ProviderData.KeyboardColumns.KEYBOARD_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME,
                        ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL,
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_ID,
                        ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA},
                ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID + "=? and " +
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL + " =? ", new String[]{
                        categoryId + "", isOfficial ? "1" : "0"}, null)) {
            return toKeyboardList(cursor);
        }
    }

    public int getKeyboardCountByCategoryId(long categoryId) {
        int keyboardCount = 0;
        final ContentResolver resolver = appContext.getContentResolver();
        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);
        // Counts only the official rows of the category, matching the list that getCategories
        // attaches. The result is 0 when the query gives no cursor.
        try (Cursor cursor = resolver.query(uri, new String[]{"count(*) AS count"},
                ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID + "=? and " +
                        ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL + " =1",
                new String[]{categoryId + ""}, null)) {
            if (null == cursor) {
                return keyboardCount;
            }
            cursor.moveToFirst();
            keyboardCount = cursor.getInt(0); // 0是cursor从0开始得到的
            LogUtil.d(TAG, "getKeyboardCountByCategoryId count = " + keyboardCount);
        }
        return keyboardCount;
    }


    /**
     * Reloads built-in keyboard data only when the version resource differs from the stored one.
     * For example, with the stored default "0" and a resource of "3", the data is deleted and
     * reloaded. On the next call both values are "3", so it returns at once.
     */
    public void initKeyboardsIfVersionChanged() {
        String curVersion = appContext.getString(R.string.hw_internal_keyboard_version);
        String storeVersion = SharedPreferencesUtil
                .getStringValue(appContext, "hw_internal_keyboard_version", "0");
        // The new version is stored before the comparison and before the background load runs. A
        // load that fails is therefore not retried until the resource version changes again.
        SharedPreferencesUtil.putStringValue(appContext, "hw_internal_keyboard_version", curVersion);
        LogUtil.d(TAG, "newVersion=" + curVersion + " oldVersion=" + storeVersion);
        if (storeVersion.equals(curVersion)) {
            LogUtil.d(TAG, "KeyboardsLocalDataSource had initial");
            return;
        }

        SharedPreferencesUtil.putBooleanValue(appContext, "keyboard_init", true);
        // Only rows with a null user id are deleted, which are the built-in keyboards from the
        // previous load, so users' own keyboards survive. Every category row is removed and
        // recreated with new ids.
        appContext.getContentResolver()
                .delete(ProviderData.KeyboardColumns.getContentUri(appContext),
                        ProviderData.KeyboardColumns.KEYBOARD_USER_ID + " is null", null);
        appContext.getContentResolver()
                .delete(ProviderData.CategoryColumns.getContentUri(appContext), null, null);

        // Parsing and inserting run on the shared executor, so asset reads and provider writes
        // leave the calling thread. This method returns before the new data exists, so a
        // getCategories call made right after may see no categories.
        KeyboardExecutorService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initInternalKeyboardData(KeyboardsLocalDataSource.this);
            }
        });
    }

    /**
     * Expects a JSON array of objects, each with "name" and a "GameKeyboards" array. Each category
     * is inserted first so that its row id can become its keyboards' category id. All keyboards
     * are gathered and written in one bulkInsert at the end, so a JSONException partway through
     * leaves the categories inserted so far but no keyboards.
     */
    static void initInternalKeyboardData(KeyboardsLocalDataSource localDataSource) {
        String config = localDataSource.readJsonFromFile("gameKeyBoard/hw_internal_game_keyboard.json");
        LogUtil.d(TAG, "initInternalKeyboardData start");
        if (TextUtils.isEmpty(config)) {
            LogUtil.d(TAG, "initInternalKeyboardData fail json is null");
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(config);
            int size = jsonArray.length();
            Category category;
            List<GameKeyboard> keyboards = new ArrayList<>(1);
            JSONObject jsonObject;
            for (int i = 0; i < size; i++) {
                category = new Category();
                jsonObject = jsonArray.optJSONObject(i);
                category.setCategoryName(jsonObject.optString("name"));
                // saveCategory returns -1 when the insert fails, and that value is then used as
                // the category id of this category's keyboards.
                long cid = localDataSource.saveCategory(category);
                category.setCategoryId(cid);
                category.setKeyboards(localDataSource.parseGameKeyboards(jsonObject.optJSONArray("GameKeyboards"),
                        category));
                //添加完成分类之后，就需要添加键盘数据了。
                keyboards.addAll(category.getKeyboards());
            }
            localDataSource.saveKeyboards(keyboards);
        } catch (JSONException e) {
            LogUtil.d(TAG, "initInternalKeyboardData fail parse json exception");
        }
    }

    /**
     * Inserts only the category name and lets the provider assign _id, which is parsed from the
     * returned URI; a null URI gives -1.
     */
    public long saveCategory(Category category) {
        Uri uri = ProviderData.CategoryColumns.getContentUri(appContext);

        ContentValues values = new ContentValues();
        values.put(ProviderData.CategoryColumns.CATEGORY_NAME, category.getCategoryName());
        Uri insertUri = appContext.getContentResolver().insert(uri, values);

        if (insertUri == null) {
            return -1;
        }

        LogUtil.d(TAG, "saveCategory success rowId--->" + ContentUris.parseId(insertUri) + "");
        return ContentUris.parseId(insertUri);
    }

    public void saveKeyboards(List<GameKeyboard> gameKeyboards) {
        // An empty list is a no-op. A null list is not checked here.
        if (gameKeyboards.isEmpty()) {
            LogUtil.d(TAG, "saveKeyboards fail keyboard is null");
            return;
        }

        Uri uri = ProviderData.KeyboardColumns.getContentUri(appContext);

        int size = gameKeyboards.size();
        ContentValues[] contentValues = new ContentValues[size];
        ContentValues value;
        GameKeyboard gameKeyboard;
        // Each ContentValues carries the same six columns as fillKeyboardContentValues and leaves
        // out _id, so the provider assigns new ids. The count that bulkInsert returns is only
        // logged.
        for (int i = 0; i < size; i++) {
            value = new ContentValues();
            gameKeyboard = gameKeyboards.get(i);
            value.put(ProviderData.KeyboardColumns.KEYBOARD_NAME, gameKeyboard.getName());
            value.put(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME, gameKeyboard.getDescription());
            value.put(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID, gameKeyboard.getCategoryId());
            value.put(ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL, gameKeyboard.isOfficial() ? 1 : 0);
            value.put(ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA, gameKeyboard.getConfig());
            value.put(ProviderData.KeyboardColumns.KEYBOARD_USER_ID, gameKeyboard.getUserId());
            contentValues[i] = value;
        }

        int count = appContext.getContentResolver().bulkInsert(uri, contentValues);
        LogUtil.d(TAG, "saveKeyboards count:" + count);
    }

    /**
     * Writes six columns but never _id. An insert therefore gets a fresh row id, and an update
     * keeps the matched row's id. The official flag is stored as 1 or 0.
     */
    private void fillKeyboardContentValues(ContentValues values, GameKeyboard keyboard) {
        values.put(ProviderData.KeyboardColumns.KEYBOARD_NAME, keyboard.getName());
        values.put(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_NAME, keyboard.getDescription());
        values.put(ProviderData.KeyboardColumns.KEYBOARD_CATEGORY_ID, keyboard.getCategoryId());
        values.put(ProviderData.KeyboardColumns.KEYBOARD_OFFICIAL, keyboard.isOfficial() ? 1 : 0);
        values.put(ProviderData.KeyboardColumns.KEYBOARD_LAYOUT_DATA, keyboard.getConfig());
        values.put(ProviderData.KeyboardColumns.KEYBOARD_USER_ID, keyboard.getUserId());
    }
}
