/*
 * Shared test contract: option codes passed to getTestValue and the fixed strings an
 * implementation returns for them, plus a direct query for the cursor mode.
 */
package com.huawei.ahdp.session;

public interface TestInterface {
    /**
     * Option codes accepted by getTestValue.
     */
    int OPTION_GET_STATUS = 1;
    int OPTION_IS_FPS_SHOW = 2;
    int OPTION_WI_PAGE_TYPE = 3;
    int OPTION_GET_CURSOR_MODE = 4;
    int OPTION_INSTRUMENT_UNIT_JNI_TEST = 5;

    /**
     * Reply values grouped by option: status, FPS visibility, page type, and cursor mode.
     * OPTION_INVALID and INVALID_VALUE cover unknown options or unusable results.
     */
    String STATUS_READY = "ready";
    String STATUS_NOT_READY = "not ready";
    String FPS_SHOW = "1";
    String FPS_NOT_SHOW = "0";
    String WI_PAGE_DESKTOP = "DESKTOP";
    String WI_PAGE_AD = "AD";
    String CURSOR_LOCAL = "local";
    String CURSOR_SERVER = "server";
    String CURSOR_PAD = "pad";
    String NOT_READY = "not_ready";

    String OPTION_INVALID = "invalid";
    String INVALID_VALUE = "invalid_value";

    /** vm float button button description */
    String VM_FLOAT_BUTTON_DESC = "vm_float_button";

    /**
     * 获取测试结果
     * @param option 测试选项，定义在本接口中
     * @return 测试结果
     */
    String getTestValue(int option);

    /**
     * 获取当前光标显示
     * @return 是本地显示，还是服务器显示，还是平板片选本地显示
     */
    String getCursorMode();
}
