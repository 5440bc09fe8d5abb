/*
 * A centred dialog plus a builder, DefaultDialog, that fills one fixed layout. The builder
 * inflates the layout in its constructor and keeps handles to the title, message, icon, three
 * buttons and a checkbox. Each setter fills and reveals one part and returns the builder for
 * chaining. create wraps the same content view in a CustomAlertDialog and wires each button to
 * dismiss the dialog first and then call the listener given to its setter. The dialog's show sets
 * a not-focusable window flag before showing.
 */
package com.huawei.ahdp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;

public class CustomAlertDialog extends Dialog {

    /**
     * defStyle is the theme resource, and gravity CENTER places the window in the middle of the
     * screen.
     */
    public CustomAlertDialog(Context context, View alertView, int defStyle) {
        super(context, defStyle);
        setContentView(alertView);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void show() {
        Window window = getWindow();
        // A not-focusable window does not take input focus, so key events go to the window behind
        // it; the flag is set again on every show, before super.show.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
    }

    /**
     * Setters only make parts visible and never hide them, so a part stays shown once set.
     */
    public static class DefaultDialog {
        private Context context;
        private TextView titleTv;
        private TextView messageTv;
        private TextView negativeBtn;
        private TextView positiveBtn;
        private TextView neutralBtn;
        private ImageView iconView;
        private CheckBox checkBox;
        private View contentView;

        private View.OnClickListener negativeL;
        private View.OnClickListener neutralL;
        private View.OnClickListener positiveL;

        public DefaultDialog(Context context) {
            this.context = context;
            initView();
        }

        /**
         * The layout is inflated without a parent, so its root's layout params are not applied
         * here.
         */
        private void initView() {
            contentView = LayoutInflater.from(context).inflate(R.layout.customer_dialog, null);
            titleTv = (TextView) contentView.findViewById(R.id.alertTitle);
            messageTv = (TextView) contentView.findViewById(R.id.message);

            positiveBtn = (TextView) contentView.findViewById(R.id.button1);
            negativeBtn = (TextView) contentView.findViewById(R.id.button2);
            neutralBtn = (TextView) contentView.findViewById(R.id.button3);
            iconView = (ImageView) contentView.findViewById(R.id.icon);
            checkBox = (CheckBox) contentView.findViewById(R.id.user_check);
        }

        /**
         * Listener fields are read when a click happens, not when create runs, so a setter called
         * later still changes what a button does. Each click dismisses the dialog before running
         * the listener.
         */
        public CustomAlertDialog create() {
            final CustomAlertDialog dialog =
                    new CustomAlertDialog(context, contentView, R.style.CustomAlertDialogStyle);
            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (positiveL != null) {
                        positiveL.onClick(v);
                    }
                }
            });

            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (negativeL != null) {
                        negativeL.onClick(v);
                    }
                }
            });

            neutralBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (neutralL != null) {
                        neutralL.onClick(v);
                    }
                }
            });
            return dialog;
        }

        /**
         * Centres the title container and the text of both the title and the message.
         */
        public DefaultDialog setGravityCenter() {
            // 设置标题信息居中
            LinearLayout mainMsgLayout = (LinearLayout) contentView.findViewById(R.id.title_template);
            mainMsgLayout.setGravity(Gravity.CENTER);
            titleTv.setGravity(Gravity.CENTER);
            messageTv.setGravity(Gravity.CENTER);
            return this;
        }

        /**
         * Setting an icon also reveals the top panel, as setTitle does.
         */
        public DefaultDialog setIcon(int resId) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            return this;
        }

        public DefaultDialog setMessage(String str) {
            messageTv.setText(str);
            return this;
        }

        /**
         * Also reveals the first divider next to the negative button.
         */
        public DefaultDialog setNegativeButton(String str, View.OnClickListener listener) {
            negativeBtn.setText(str);
            negativeBtn.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.diliver1).setVisibility(View.VISIBLE);
            this.negativeL = listener;
            return this;
        }

        /**
         * Also reveals the second divider next to the neutral button.
         */
        public DefaultDialog setNeutralButton(String str, View.OnClickListener listener) {
            neutralBtn.setText(str);
            neutralBtn.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.diliver2).setVisibility(View.VISIBLE);
            this.neutralL = listener;
            return this;
        }

        /**
         * Unlike the other two buttons, no divider is revealed here.
         */
        public DefaultDialog setPositiveButton(String str, View.OnClickListener listener) {
            positiveBtn.setText(str);
            positiveBtn.setVisibility(View.VISIBLE);
            this.positiveL = listener;
            return this;
        }

        public DefaultDialog setTitle(String str) {
            titleTv.setText(str);
            titleTv.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * The checked state is set before the listener is attached, so the starting value does not
         * fire it; only later changes do.
         */
        public DefaultDialog setUserCheck(String tips, boolean checked,
                                           CompoundButton.OnCheckedChangeListener listener) {
            checkBox.setText(tips);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(listener);
            checkBox.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Builds a new dialog on each call and returns it, so the caller can dismiss it later.
         */
        public CustomAlertDialog show() {
            CustomAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
