/*
 * Builds a centered, styled dialog around the upgrade_dialog layout. The nested builder inflates
 * that layout once in its constructor and looks up the title, message, icon and button views. Its
 * chainable setters fill in text, reveal views and store click listeners. create() wraps the
 * inflated view in an UpgradeDialog and wires each button so that a click first dismisses the
 * dialog and then runs the stored listener, if there is one.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;

public class UpgradeDialog extends Dialog
{
	/**
	 * 构造一个带样式的对话框
	 * 
	 * @param context
	 *            可以获取应用程序级别文件的环境
	 * @param view
	 *            对话框的布局视图
	 * @param style
	 *            相关的样式
	 */
	public UpgradeDialog(Context context, View view, int style)
	{
		// The theme can only be chosen through Dialog's constructor; create() passes
		// CustomAlertDialogStyle here.
		super(context, style);
		//设置对话框的布局样式
		setContentView(view);

		//设置对话框展示的位置
		Window window = getWindow();
		// Reads the window's current attributes, changes only gravity, and writes them back, so
		// the dialog sits in the middle of the screen while the style's other settings stay as
		// they are.
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	/**
	 * 默认对话框
	 */
	public static class DefaultDialog
	{
		/**
		 * 布局视图
		 */
		private View view;

		/**
		 * 标题
		 */
		private TextView titleView;

		/**
		 * 内容区域
		 */
		private TextView messageView;

		/**
		 * 第一个按钮
		 */
		private TextView button1;

		/**
		 * 第二个按钮
		 */
		private TextView button2;

		/**
		 * 第三个按钮
		 */
		private TextView button3;

		/**
		 * 图标
		 */
		private ImageView iconView;

		/**
		 * 上下文
		 */
		private Context context;

		/**
		 * 第一个按钮被按下的动作
		 */
		private View.OnClickListener button1Listener;

		/**
		 * 第二个按钮被按下的动作
		 */
		private View.OnClickListener button2Listener;

		/**
		 * 第三个按钮被按下的动作
		 */
		private View.OnClickListener button3Listener;

		/**
		 * 构造函数，主要用于设置默认参数
		 */
		public DefaultDialog(Context context)
		{
			this.context = context;

			//载入upgrade_dialog的界面布局
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent, so this single view is what create() later hands to the
			// dialog as its content.
			view = inflater.inflate(R.layout.upgrade_dialog, null);

			//通过布局的控件，对默认弹出框的各元素进行设置
			titleView = (TextView) view.findViewById(R.id.upgrade_version);
			messageView = (TextView) view.findViewById(R.id.message);

			button1 = (TextView) view.findViewById(R.id.button1);
			button2 = (TextView) view.findViewById(R.id.button2);
            button3 = view.findViewById(R.id.button3);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);

			iconView = (ImageView) view.findViewById(R.id.upgrade_icon);
		}

		public UpgradeDialog create()
		{
			// Declared final so that the click handlers below can dismiss it.
			final UpgradeDialog dialog = new UpgradeDialog(context, view, R.style.CustomAlertDialogStyle);

			//设置按钮的监听事件，自动关闭对话框，执行用户定义动作
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The dialog closes before the user action runs, so a listener that opens
					// another dialog or reads state sees this one already gone; with no listener,
					// the click only closes it.
					dialog.dismiss();
					// The field is read when the click happens, not when the dialog is created, so
					// a listener passed to setButton1 after create() still takes effect.
					if (button1Listener != null)
					{
						button1Listener.onClick(view);
					}
				}
			});

			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
					if (button2Listener != null)
					{
						button2Listener.onClick(view);
					}
				}
			});

            button3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                    if (button3Listener != null)
                    {
                        button3Listener.onClick(view);
                    }
                }
            });

            return dialog;
        }

		public DefaultDialog setMessage(String message)
		{
			this.messageView.setText(message);
			return this;
		}

		public DefaultDialog setButton2(String name, View.OnClickListener listener)
		{
			this.button2.setText(name);
			this.button2.setVisibility(View.VISIBLE);
			// Also reveals the diliver1 divider; setButton1 reveals no divider, so a dialog with
			// only button1 shows none.
			view.findViewById(R.id.diliver1).setVisibility(View.VISIBLE);
			this.button2Listener = listener;
			return this;
		}

		public DefaultDialog setButton1(String name, View.OnClickListener listener)
		{
			this.button1.setText(name);
			this.button1.setVisibility(View.VISIBLE);
			this.button1Listener = listener;
			return this;
		}

		public DefaultDialog setIcon(int resId)
		{
			this.iconView.setImageResource(resId);
			this.iconView.setVisibility(View.VISIBLE);
			// setIcon and setTitle both make topPanel visible; if neither is called, topPanel
			// keeps the visibility set in the layout.
			view.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
			return this;
		}

		public DefaultDialog setTitle(String title)
		{
			this.titleView.setText(title);
			this.titleView.setVisibility(View.VISIBLE);
			// The title text is centered no matter what gravity the layout gives it.
			this.titleView.setGravity(Gravity.CENTER);
			view.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
			return this;
		}
	}
}
