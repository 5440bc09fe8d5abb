/*
 * Exposes a local SQLite database of keyboards and keyboard categories through the Android
 * content-provider interface. onCreate registers list and single-row URI patterns for each table
 * under the authority from ProviderData, then builds the nested helper that creates both tables
 * when the database file is first opened. Each query, insert, update and delete call matches the
 * incoming URI to choose a table, adds an _id filter for the item forms and runs the statement.
 * Writes then notify the ContentResolver, and query cursors watch their URI, so observers refresh
 * after changes. Every operation depends on onCreate having filled the matcher and set dbHelper.
 */
package com.huawei.ahdp.virtualkeyboard.data.source.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;

public class KeyboardContentProvider extends ContentProvider {

  public static final int KEYBOARD_LIST = 1;
  public static final int KEYBOARD_ITEM = 2;
  public static final int CATEGORY_LIST = 3;
  public static final int CATEGORY_ITEM = 4;
  /**
   * Shared static matcher filled by initUrlMatcher; any URI not registered there matches NO_MATCH,
   * which every operation below turns into an IllegalArgumentException.
   */
  public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Used only for keyboard-table queries: a null projection selects every mapped column, and a
   * requested column missing from the map is rejected by the query builder.
   */
  public static final ArrayMap<String, String> KEYBOARD_PROJECTION_MAP = new ArrayMap<>();
  public static final String TAG = KeyboardContentProvider.class.getSimpleName();
  private KeyboardDatabasesHelper dbHelper;

  /**
   * The # wildcard accepts only a numeric segment, so "keyboard/5" matches KEYBOARD_ITEM while
   * "keyboard/abc" matches nothing.
   */
  private void initUrlMatcher() {
    URI_MATCHER.addURI(ProviderData.getAuthority(getContext()), "keyboard",
        KEYBOARD_LIST);
    URI_MATCHER
        .addURI(ProviderData.getAuthority(getContext()), "keyboard/#",
            KEYBOARD_ITEM);
    URI_MATCHER
        .addURI(ProviderData.getAuthority(getContext()), "keyboard_category",
            CATEGORY_LIST);
    URI_MATCHER
        .addURI(ProviderData.getAuthority(getContext()), "keyboard_category/#",
            CATEGORY_ITEM);

    KEYBOARD_PROJECTION_MAP.put("_id", "_id");
    KEYBOARD_PROJECTION_MAP.put("name", "name");
    KEYBOARD_PROJECTION_MAP.put("user_id", "user_id");
    KEYBOARD_PROJECTION_MAP.put("officical", "officical");
    KEYBOARD_PROJECTION_MAP.put("category_id", "category_id");
    KEYBOARD_PROJECTION_MAP.put("category_name", "category_name");
    KEYBOARD_PROJECTION_MAP.put("keyboard_layout", "keyboard_layout");
  }

  @Override public int delete(@NonNull Uri uri, @Nullable String selection,
      @Nullable String[] selectionArgs) {
    int ret = 0;
    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      case KEYBOARD_ITEM:
        // For item URIs, path segment 1 is the numeric id. The caller's selection is wrapped in
        // parentheses and ANDed, so an OR inside it stays within the id filter; for example,
        // keyboard/7 with "name=?" becomes "_id=7 AND (name=?)".
        ret = sqLiteDatabase.delete("keyboard",
            "_id="
                + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        break;
      case KEYBOARD_LIST:
        ret = sqLiteDatabase.delete("keyboard", selection, selectionArgs);
        break;
      case CATEGORY_ITEM:
        ret = sqLiteDatabase.delete("keyboard_category",
            "_id="
                + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        break;
      case CATEGORY_LIST:
        ret = sqLiteDatabase.delete("keyboard_category", selection, selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // Observers of the request URI are notified even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return ret;
  }

  @Nullable @Override public String getType(@NonNull Uri uri) {
    // List forms report a dir type and item forms an item type; both tables share the same
    // subtype.
    switch (URI_MATCHER.match(uri)) {
      case KEYBOARD_LIST:
        return "vnd.android.cursor.dir/vnd.keyboardprovider.keyboard";
      case CATEGORY_LIST:
        return "vnd.android.cursor.dir/vnd.keyboardprovider.keyboard";
      case KEYBOARD_ITEM:
      case CATEGORY_ITEM:
        return "vnd.android.cursor.item/vnd.keyboardprovider.keyboard";
      default:
        throw new IllegalArgumentException("UnKnown URI" + uri);
    }
  }

  @Nullable @Override public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    // Works on a copy so the caller's ContentValues is not altered; null becomes an empty set of
    // values.
    ContentValues insertValues;
    if (values != null) {
      insertValues = new ContentValues(values);
    } else {
      insertValues = new ContentValues();
    }
    String tableName = "";
    // Only list URIs accept inserts, because the row id comes from the database; an item URI falls
    // to the exception.
    switch (URI_MATCHER.match(uri)) {
      case KEYBOARD_LIST:
        tableName = "keyboard";
        break;
      case CATEGORY_LIST:
        tableName = "keyboard_category";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    long rowId = sqLiteDatabase.insert(tableName, null, insertValues);
    // SQLiteDatabase.insert returns -1 on failure, such as a row that repeats an existing user_id,
    // name and officical triple under the unique index. AUTOINCREMENT ids start at 1, so any
    // positive id means success.
    if (rowId > 0) {
      // Appends the new id, for example keyboard plus 12 gives keyboard/12, and notifies on that
      // row URI.
      Uri rowUri = ContentUris.withAppendedId(uri, rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    } else {
      throw new SQLException("Failed to insert row into " + uri);
    }
  }

  @Override public boolean onCreate() {
    LogUtil.d(TAG, "onCreate");
    // Must run before any request, because the matcher starts empty.
    initUrlMatcher();
    // Constructing the helper opens no file; the tables are created on the first
    // getReadableDatabase or getWritableDatabase call.
    dbHelper = new KeyboardDatabasesHelper(getContext());
    return false;
  }

  @Nullable @Override public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
      @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    switch (URI_MATCHER.match(uri)) {
      case KEYBOARD_LIST:
      case KEYBOARD_ITEM:
        qb.setTables("keyboard");
        // A null or empty sort order falls back to ascending _id so results keep a stable order.
        if (TextUtils.isEmpty(sortOrder)) {
          sortOrder = "_id asc";
        }
        break;
      case CATEGORY_LIST:
      case CATEGORY_ITEM:
        qb.setTables("keyboard_category");
        if (TextUtils.isEmpty(sortOrder)) {
          sortOrder = "_id asc";
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // Second pass: keyboard queries are limited by the projection map, while category queries set
    // none, so any column name reaches SQLite unchanged.
    switch (URI_MATCHER.match(uri)) {
      case KEYBOARD_LIST:
        qb.setProjectionMap(KEYBOARD_PROJECTION_MAP);
        break;
      case KEYBOARD_ITEM:
        qb.setProjectionMap(KEYBOARD_PROJECTION_MAP);
        // The builder ANDs this id clause with the caller's selection when it builds the query.
        qb.appendWhere(
            "_id=" + uri.getPathSegments().get(1));
        break;
      case CATEGORY_LIST:
        qb.setProjectionMap(null);
        break;
      case CATEGORY_ITEM:
        qb.setProjectionMap(null);
        qb.appendWhere(
            "_id=" + uri.getPathSegments().get(1));
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    // Lets the notifyChange calls in insert, update and delete signal this cursor that its data
    // changed.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override public int update(@NonNull Uri uri, @Nullable ContentValues values,
      @Nullable String selection, @Nullable String[] selectionArgs) {
    int ret = 0;
    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      // Follows the same pattern as delete: the id from the path is combined with the optional
      // caller selection, and the returned count is the number of rows changed.
      case KEYBOARD_ITEM:
        ret = sqLiteDatabase.update("keyboard", values,
            "_id="
                + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        break;
      case KEYBOARD_LIST:
        ret = sqLiteDatabase.update("keyboard", values, selection, selectionArgs);
        break;
      case CATEGORY_ITEM:
        ret = sqLiteDatabase.update("keyboard_category", values,
            "_id="
                + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        break;
      case CATEGORY_LIST:
        ret = sqLiteDatabase.update("keyboard_category", values, selection, selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // Notifies even when the update matched no rows.
    getContext().getContentResolver().notifyChange(uri, null);
    return ret;
  }

  /**
   * Opens keyboard.db at schema version 1 and creates the tables the provider reads and writes.
   */
  public static final class KeyboardDatabasesHelper extends SQLiteOpenHelper {

    KeyboardDatabasesHelper(Context context) {
      super(context, "keyboard.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
      StringBuilder keyboardCreateSql = new StringBuilder();
      keyboardCreateSql.append("CREATE TABLE IF NOT EXISTS ");
      keyboardCreateSql.append("keyboard");
      keyboardCreateSql.append("(");
      // AUTOINCREMENT stops SQLite from reusing ids of deleted rows, so a stale item URI cannot
      // point at a newer row.
      keyboardCreateSql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(",");
      keyboardCreateSql.append("user_id").append(" TEXT").append(",");
      keyboardCreateSql.append("name").append(" TEXT").append(",");
      keyboardCreateSql.append("category_id").append(" INTEGER").append(",");
      keyboardCreateSql.append("category_name").append(" TEXT").append(",");
      keyboardCreateSql.append("keyboard_layout").append(" TEXT").append(",");
      keyboardCreateSql.append("officical").append(" INTEGER");
      keyboardCreateSql.append(");");
      sqLiteDatabase.execSQL(keyboardCreateSql.toString());
      LogUtil.d("TAG", keyboardCreateSql.toString());
      // A second keyboard row with the same user_id, name and officical fails to insert. SQLite
      // treats NULLs as distinct in unique indexes, so rows with a null in any of these columns
      // never collide.
      String keyboardUnoSql = " CREATE UNIQUE INDEX unique_index_uno on " + "keyboard" + "("
          + "user_id" + ","
          + "name" + ","
          + "officical" + ");";
      sqLiteDatabase.execSQL(keyboardUnoSql);
      LogUtil.d("TAG", keyboardUnoSql);
      StringBuilder categoryCreateSql = new StringBuilder();
      categoryCreateSql.append("CREATE TABLE IF NOT EXISTS ");
      categoryCreateSql.append("keyboard_category");
      categoryCreateSql.append("(");
      // Category rows hold only a name; keyboard rows refer to them through category_id and also
      // store a category_name of their own.
      categoryCreateSql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(",");
      categoryCreateSql.append("name").append(" TEXT");
      categoryCreateSql.append(");");
      sqLiteDatabase.execSQL(categoryCreateSql.toString());
      LogUtil.d("TAG", categoryCreateSql.toString());
    }

    @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
  }
}
