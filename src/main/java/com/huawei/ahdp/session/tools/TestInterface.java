/*
 * Numeric option codes and string constants for querying session state, together with
 * getTestValue, which takes an option code, and getCursorMode. Both return their answers as
 * strings.
 */
package com.huawei.ahdp.session.tools;

public interface TestInterface {

  int OPTION_GET_STATUS = 1;
  int OPTION_IS_FPS_SHOW = 2;
  int OPTION_WI_PAGE_TYPE = 3;
  int OPTION_GET_CURSOR_MODE  = 4;
  int OPTION_INSTRUMENT_UNIT_JNI_TEST  = 5;

  String FPS_SHOW = "1";
  String FPS_NOT_SHOW = "0";
  String OPTION_INVALID  = "invalid";
  String STATUS_READY = "ready";
  String STATUS_NOT_READY = "not ready";
  String INVALID_VALUE = "invalid_value";
  String NOT_READY = "not_ready";

  String WI_PAGE_AD = "AD";
  String WI_PAGE_DESKTOP = "DESKTOP";

  String CURSOR_LOCAL = "local";
  String CURSOR_PAD = "pad";
  String CURSOR_SERVER = "server";

  String getTestValue(int option);

  String getCursorMode();

  String VM_FLOAT_BUTTON_DESC = "vm_float_button";
}
