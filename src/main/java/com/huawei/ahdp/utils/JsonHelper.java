package com.huawei.ahdp.utils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;

import java.util.List;

/**
 * Maps JSON text onto beans by their setter names and back.
 */
public class JsonHelper {
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
        try {
            // Any runtime failure of the parser is rethrown as the checked org.json JSONException;
            // only its message is kept.
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public static String toJSON(List<?> list) {
        return JSON.toJSONString(list);
    }
}
