/*
 * Groups game keyboards under an id and a name, with a count that defaults to 1. The name may be
 * plain text or a JSON object of per-language names, and getLocalizedName picks the entry for the
 * device's current language.
 */
package com.huawei.ahdp.virtualkeyboard.data.po;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category
 */
public class Category {
    private long categoryId;
    private String categoryName;
    private int count = 1;
    private List<GameKeyboard> keyboards;

    public Category(long id, String name) {
        this.categoryId = id;
        this.categoryName = name;
    }

    public Category() {
    }

    public long getCategoryId() {
        return categoryId;
    }

    public List<GameKeyboard> getKeyboards() {
        return keyboards;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * getLocalizedName
     *
     * @param context Context
     * @return String
     */
    public String getLocalizedName(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        try {
            // A name such as {"name_en":"Racing"} yields "Racing" when the language is "en"; with
            // "de" optString finds no matching key and returns an empty string rather than the raw
            // name.
            JSONObject jsonObject = new JSONObject(categoryName);
            return jsonObject.optString("name_" + lang);
        } catch (JSONException e) {
            return categoryName;
        }
    }

    public int getCount() {
        return count;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setKeyboards(List<GameKeyboard> keyboards) {
        this.keyboards = keyboards;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "Category{"
            + "mId=" + categoryId
            + ", mName='" + categoryName + '\''
            + ", mNum=" + count
            + ", mGameKeyboards=" + keyboards
            + '}';
    }
}
