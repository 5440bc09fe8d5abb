/*
 * Dialog that saves the current keyboard configuration under a name the user types. name holds the
 * configuration string and defaultName pre-fills the text box. onClick validates the input and
 * builds a GameKeyboard for the current user; it then either inserts the keyboard or, if the name
 * exists, asks for confirmation and updates it. The listener's onConfirm runs after a successful
 * save, and getKeyboard then returns the saved object; dataSource is created in onCreate, so
 * onClick relies on the dialog having been created.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.KeyboardsDataSource;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;

import java.nio.charset.StandardCharsets;

public class SaveDialog extends KeyboardDialog implements View.OnClickListener {
    /**
     * Maximum number of keyboards a user may store; overwriting an existing name is allowed even
     * at the limit because the count is checked only for new names.
     */
    public static final int DEFAULT_COUNT = 10;
    /**
     * Stored as the keyboard's config when saving; an empty value blocks saving with a tip.
     */
    private String name;
    private EditText nameEditText;
    private String defaultName = "";
    private GameKeyboard keyboard;
    KeyboardsDataSource dataSource;

    public SaveDialog(@NonNull Context context, OnAlertDialogListener listener) {
        super(context, listener);
    }

    public GameKeyboard getKeyboard() {
        return keyboard;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    @Override
    public void onClick(View v) {
        final boolean[] canSave = {false};
        int id = v.getId();
        if (id == R.id.save_btn) {
            String inputName = nameEditText.getText().toString().trim();
            if (context != null) {
                if (TextUtils.isEmpty(name)) {
                    CustomToast.makeText(context, context.getResources().getString(R
                            .string.hw_save_no_keyboard_tip),
                            Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(inputName)) {
                    CustomToast.makeText(context, context.getResources().getString(R.string.hw_key_name_tip)
                                    , Toast.LENGTH_LONG)
                            .show();
                } else if (inputName.getBytes(StandardCharsets.UTF_8).length > 33) {
                    // The limit is in UTF-8 bytes, not characters: 33 ASCII letters pass, 11 CJK
                    // characters at 3 bytes each make exactly 33 and pass, and 12 make 36 and are
                    // rejected.
                    CustomToast.makeText(context, context.getResources().getString(R.string.hw_virtual_keyboard_name_over,
                            "33"), Toast.LENGTH_LONG)
                            .show();
                } else if (!dataSource.hasKeyboard(inputName) && dataSource.countKeyboards(HwVirtualKeyBoardManager.getInstance()
                        .getUserId()) >= DEFAULT_COUNT) {
                    // Reached only for a new name: a user with 10 saved keyboards can overwrite
                    // one of them but cannot add an 11th.
                    String mText = context.getResources().getString(R.string.hw_save_over_count_tip,
                            String.valueOf(DEFAULT_COUNT));
                    CustomToast.makeText(context, mText, Toast.LENGTH_LONG).show();
                } else {
                    canSave[0] = true;
                }
            }
            // A null context leaves canSave false, so nothing is saved; any failed check also
            // returns here and keeps the dialog open for correction.
            if (!canSave[0]) {
                return;
            }
            GameKeyboard.Builder builder = new GameKeyboard.Builder();
            builder.setUserId(HwVirtualKeyBoardManager.getInstance().getUserId());
            builder.setName(inputName);
            builder.setConfig(name);
            builder.setOfficial(false);
            // Built before the existence check so both paths save the same object; official is
            // always false for keyboards saved here.
            keyboard = builder.build();
            if(dataSource.hasKeyboard(inputName)) {
                // Copied into a local so the anonymous click listener can use it.
                GameKeyboard keyboard = this.keyboard;
                if(context != null) {
                    final CustomAlertDialog.DefaultDialog mDialog =
                            new CustomAlertDialog.DefaultDialog(context);
                    mDialog.setTitle(context.getString(R.string.hw_virtual_keyboard_tip));
                    mDialog.setPositiveButton(context.getString(R.string.hw_keyboard_set_key_ok),
                           new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs only on the positive button; the negative button has no
                            // listener, so cancelling closes the confirmation and leaves this
                            // dialog open with its text.
                            dataSource.updateKeyboard(keyboard);
                            CustomToast.makeText(context, context.getResources().getString(R.string.hw_save_success),
                                    Toast.LENGTH_LONG).show();
                            SaveDialog.this.dismiss();
                            if (listener != null) {
                                listener.onConfirm(SaveDialog.this);
                            }
                        }
                    });
                    mDialog.setNegativeButton(context.getString(R.string.hw_virtual_keyboard_cancel),
                            null);
                    mDialog.setMessage(context.getString(R.string.hw_virtual_keyboard_save_tip));
                    CustomAlertDialog customAlertDialog =  mDialog.create();
                    // Touching outside does not dismiss the confirmation, so the user must pick a
                    // button.
                    customAlertDialog.setCanceledOnTouchOutside(false);
                    customAlertDialog.show();
               }
            } else {
                //保存键盘 返回id
                long keyboardId = dataSource.insertKeyboard(keyboard);
                // The generated id is set before onConfirm, so the listener sees the stored id
                // through getKeyboard().
                keyboard.setId(keyboardId);
                if (listener != null) {
                    listener.onConfirm(this);
                }
                dismiss();
                CustomToast.makeText(context, context.getResources().getString(R.string.hw_save_success),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.dialog_close_btn) {
            dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.hw_key_save_alert_view);
        super.onCreate(savedInstanceState);
        nameEditText = findViewById(R.id.keyboard_name_et);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.dialog_close_btn).setOnClickListener(this);
        dataSource = new KeyboardsLocalDataSource(context);
    }

    @Override
    public void show() {
        // super.show() runs onCreate on first display, so nameEditText exists only after it; the
        // default text is applied on every show, replacing whatever was typed, unless defaultName
        // is empty.
        super.show();
        if (nameEditText != null && !TextUtils.isEmpty(defaultName)) {
            nameEditText.setText(defaultName);
        }
     }
}
