/*
 * Converts between org.json values and the keyboard models: GameKeyboard records travel as JSON
 * objects or arrays, a VirtualKeyBoard layout as one JSON string whose "keys" array holds one
 * object per VirtualKey, and keyboard id lists as arrays of strings. Readers use the opt getters,
 * so a missing field becomes 0, "" or false instead of an error. On a JSONException the methods
 * log and return what they have built so far, or null in virtualKeyBoard2Json, rather than
 * throwing. SharedPreferencesUtil uses the id-list pair to store its recently used keyboards.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Copies the ids into a JSON array in list order; a null list gives an empty array, never
     * null.
     */
    public static JSONArray idList2JsonArray(List<String> strList) {
        JSONArray jsonArray = new JSONArray();

        if (strList == null) {
            return jsonArray;
        }
        for (String ids : strList) {
            jsonArray.put(ids);
        }
        return jsonArray;
    }

    /**
     * Absent keys come through as 0, "" or false. The "categoryName" value feeds the description
     * and "keyboardLayoutFile" feeds the extra data.
     */
    public static GameKeyboard json2Keyboard(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        GameKeyboard.Builder builder = new GameKeyboard.Builder();
        builder.setId(jsonObject.optLong("id"));
        builder.setName(jsonObject.optString("name"));
        builder.setCategoryId(jsonObject.optLong("categoryId"));
        builder.setDescription(jsonObject.optString("categoryName"));
        builder.setOfficial(jsonObject.optBoolean("isOfficial"));
        builder.setConfig(jsonObject.optString("keyboardLayout"));
        builder.setExtraData(jsonObject.optString("keyboardLayoutFile"));
        builder.setUserId(jsonObject.optString("userId"));
        return builder.build();
    }

    /**
     * The six size fields are set before "keys" is read, so if "keys" is missing the caught
     * JSONException returns a board that has those sizes but no key list set. Each element of
     * "keys" must be a JSON object.
     */
    public static VirtualKeyBoard json2VirtualKeyBoard(String jsonStr) {
        JSONObject jsonObject = null;
        VirtualKeyBoard virtualKeyBoard = new VirtualKeyBoard();

        try {
            jsonObject = new JSONObject(jsonStr);
            virtualKeyBoard.setMaxWidth(jsonObject.optInt("maxW"));
            virtualKeyBoard.setMaxHeight(jsonObject.optInt("maxH"));
            virtualKeyBoard.setNormalKeyMinSize(jsonObject.optInt("minNormalSize"));
            virtualKeyBoard.setRockerKeyMinSize(jsonObject.optInt("minRockerSize"));
            virtualKeyBoard.setLineKeyMinSize(jsonObject.optInt("minLineSize"));
            virtualKeyBoard.setScaleRange(jsonObject.optInt("scaleRange"));
            // Unlike the opt getters above, getJSONArray throws when "keys" is absent or not an
            // array.
            JSONArray jsonArray = jsonObject.getJSONArray("keys");
            List<VirtualKey> virtualKeys = new ArrayList(jsonArray.length());
            for (int index = 0; index < jsonArray.length(); index++) {
                virtualKeys.add(jsonObject2VirtualKey((JSONObject) jsonArray.opt(index)));
            }
            virtualKeyBoard.setKeys(virtualKeys);
        } catch (JSONException ex) {
            Log.e("JsonUtil", "json2VirtualKeyBoard: " + ex);
            return virtualKeyBoard;
        }
        return virtualKeyBoard;
    }

    /**
     * A null or empty array gives an empty, mutable list, which saveLruKeyboard then appends to.
     */
    public static List<String> jsonArray2IdsList(JSONArray jsonArray) {
        int length = 0;
        List<String> strList = new ArrayList(1);
        if (jsonArray == null || jsonArray.length() == 0) {
            LogUtil.d("JsonUtil","jsonArray2IdsList fail");
            return strList;
        }

        length = jsonArray.length();
        for (int index = 0; index < length; index++) {
            strList.add(jsonArray.optString(index));
        }
        return strList;
    }

    /**
     * Elements that are not objects come back from optJSONObject as null and json2Keyboard turns
     * them into null entries, so the list length always equals the array length.
     */
    public static List<GameKeyboard> jsonArray2KeyboardList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList(1);
        }

        int length = jsonArray.length();
        List<GameKeyboard> keyboardList = new ArrayList(1);
        for (int index = 0; index < length; index++) {
            keyboardList.add(json2Keyboard(jsonArray.optJSONObject(index)));
        }
        return keyboardList;
    }

    /**
     * Writes under the same keys json2Keyboard reads, except that the extra data
     * ("keyboardLayoutFile") is not written, so a round trip yields "" for it. Returns null only
     * for a null keyboard.
     */
    public static JSONObject keyboard2JsonObject(GameKeyboard gameKeyboard) {
        JSONObject jsonObject = null;

        if (gameKeyboard == null) {
            return null;
        }

        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", gameKeyboard.getId());
            jsonObject.put("userId", gameKeyboard.getUserId());
            jsonObject.put("name", gameKeyboard.getName());
            jsonObject.put("categoryName", gameKeyboard.getDescription());
            jsonObject.put("categoryId", gameKeyboard.getCategoryId());
            jsonObject.put("isOfficial", gameKeyboard.isOfficial());
            jsonObject.put("keyboardLayout", gameKeyboard.getConfig());
            return jsonObject;
        } catch (JSONException ex) {
            LogUtil.d("JsonUtil","keyboard2JsonObject Exception ");
            return jsonObject;
        }
    }

    /**
     * A null keyboard in the list becomes a null element, because keyboard2JsonObject returns null
     * for it.
     */
    public static JSONArray keyboardList2JsonArray(List<GameKeyboard> gameKeyboardList) {
        JSONArray jsonArray = new JSONArray();
        if (gameKeyboardList == null) {
            return jsonArray;
        }

        for (GameKeyboard gameKeyboard : gameKeyboardList) {
            jsonArray.put(keyboard2JsonObject(gameKeyboard));
        }
        return jsonArray;
    }

    /**
     * Uses the same key names json2VirtualKeyBoard reads; the board and its key list must be
     * non-null. Returns null only when building raises a JSONException.
     */
    public static String virtualKeyBoard2Json(VirtualKeyBoard virtualKeyBoard) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("maxW", virtualKeyBoard.getMaxWidth());
            jsonObject.putOpt("maxH", virtualKeyBoard.getMaxHeight());
            jsonObject.putOpt("minNormalSize", virtualKeyBoard.getNormalKeyMinSize());
            jsonObject.putOpt("minRockerSize", virtualKeyBoard.getRockerKeyMinSize());
            jsonObject.putOpt("minLineSize", virtualKeyBoard.getLineKeyMinSize());
            jsonObject.putOpt("scaleRange", virtualKeyBoard.getScaleRange());
            JSONArray jsonArray = new JSONArray();
            for (VirtualKey virtualKey : virtualKeyBoard.getKeys()) {
                jsonArray.put(virtualKey2JsonObject(virtualKey));
            }
            jsonObject.putOpt("keys", jsonArray);
            return jsonObject.toString();
        } catch (JSONException ex) {
            Log.e("JsonUtil", "virtualKeyBoard2Json: " + ex);
        }
        return null;
    }

    @NonNull
    private static JSONObject virtualKey2JsonObject(VirtualKey virtualKey) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", virtualKey.getName());
        jsonObject.put("value", virtualKey.getValue());
        jsonObject.put("x", virtualKey.getX());
        jsonObject.put("y", virtualKey.getY());
        jsonObject.put("size", virtualKey.getSize());
        jsonObject.put("mode", virtualKey.getMode());
        return jsonObject;
    }

    @NonNull
    private static VirtualKey jsonObject2VirtualKey(JSONObject jsonObject) {
        String name = jsonObject.optString("name");
        int value = jsonObject.optInt("value");
        int x = jsonObject.optInt("x");
        int y = jsonObject.optInt("y");
        int size = jsonObject.optInt("size");
        int mode = jsonObject.optInt("mode");

        VirtualKey virtualKey = new VirtualKey(name, value, x, y, size);
        virtualKey.setMode(mode);
        return virtualKey;
    }

}
