/*
 * Record of a game keyboard: id, owner user id, name, description, category id, an official flag
 * and a config string. Instances are assembled through the nested Builder, whose values are copied
 * once at build time, and afterwards only the id can be changed. Equality and hashing both depend
 * on the id alone, and the name is localized the same way as a category name.
 */
package com.huawei.ahdp.virtualkeyboard.data.po;

import android.content.Context;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game Keyboard
 */
public final class GameKeyboard {
    private long id;
    private String userId;
    private String name;
    private String description;
    private long categoryId;
    private boolean official;
    private String config;

    /**
     * The values are copied, so later calls on the Builder do not affect a keyboard that has
     * already been built.
     */
    private GameKeyboard(Builder builder) {
        categoryId = builder.categoryId;
        description = builder.description;
        id = builder.id;
        userId = builder.userId;
        official = builder.official;
        name = builder.name;
        config = builder.config;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj || GameKeyboard.class != obj.getClass()) {
            return false;
        }
        GameKeyboard gameKeyboard = (GameKeyboard) obj;
        // Two keyboards with the same id are equal even if every other field differs, for example
        // two builds with id 5 named "A" and "B".
        return id == gameKeyboard.id;
    }

    /**
     * getLocalizedName
     *
     * @param context context
     * @return String
     */
    public String getLocalizedName(Context context) {
        // Follows the same rules as Category: a JSON name yields the entry for the current
        // language or an empty string, and text that is not JSON comes back unchanged.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        try {
            JSONObject jsonObject = new JSONObject(name);
            return jsonObject.optString("name_" + lang);
        } catch (JSONException e) {
            return name;
        }
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOfficial() {
        return official;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, so it stays consistent with equals.
        return Objects.hash(id);
    }

    /**
     * Because the id drives equals and hashCode, changing it while the keyboard sits in a hash set
     * or serves as a map key leaves it unreachable under its new hash.
     */
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "GameKeyboard{"
            + "mId=" + id
            + ", mUserId='" + userId + '\''
            + ", mName='" + name + '\''
            + ", mCategoryId=" + categoryId
            + ", mIsOfficial=" + official
            + '}';
    }

    /**
     * Builder
     */
    public static final class Builder {
        private long id;
        private String userId;
        private String name;
        private String description;
        private long categoryId;
        private boolean official;
        private String config;
        private String extraData;

        /**
         * Unset fields keep Java defaults: id and category id are 0, official is false and strings
         * are null. The builder can be reused, and each call returns a new keyboard.
         */
        public GameKeyboard build() {
            return new GameKeyboard(this);
        }

        public Builder setCategoryId(long categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }


        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setOfficial(boolean official) {
            this.official = official;
            return this;
        }

        public Builder setConfig(String config) {
            this.config = config;
            return this;
        }

        public Builder setExtraData(String extraData) {
            this.extraData = extraData;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
