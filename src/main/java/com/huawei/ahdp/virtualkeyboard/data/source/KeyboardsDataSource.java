package com.huawei.ahdp.virtualkeyboard.data.source;

import com.huawei.ahdp.virtualkeyboard.data.po.Category;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;

import java.util.List;

/**
 * DataSource
 */
public interface KeyboardsDataSource {
    /**
     * hasKeyboard
     *
     * @param name name
     * @return boolean
     */
    boolean hasKeyboard(String name);

    /**
     * countKeyboards
     *
     * @param userId userId
     * @return int
     */
    int countKeyboards(String userId);

    /**
     * insertKeyboard
     *
     * @param keyboard keyboard
     * @return long
     */
    long insertKeyboard(GameKeyboard keyboard);

    /**
     * updateKeyboard
     *
     * @param gameKeyboard keyboard
     * @return int
     */
    int updateKeyboard(GameKeyboard gameKeyboard);

    /**
     * deleteKeyboard
     *
     * @param keyboard keyboard
     * @return int
     */
    int deleteKeyboard(GameKeyboard keyboard);

    /**
     * get Keyboards By Category
     *
     * @param categoryId categoryId
     * @return List
     */
    List<GameKeyboard> getKeyboardsByCategory(String categoryId);

    /**
     * get all Categories
     *
     * @return Categories
     */
    List<Category> getCategories();

    /**
     * LoadKeyboardsCallback
     */
    interface LoadKeyboardsCallback {
    }
}
