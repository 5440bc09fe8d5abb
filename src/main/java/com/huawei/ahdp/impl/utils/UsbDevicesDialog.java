/*
 * Preference dialog that lists the client's USB devices, lets the user choose per device whether
 * it is shared with the server, and holds two global switches. onBindDialogView gets the
 * application's HwUc, builds a MultipleChoiceAdapter from the client device list and the server's
 * UsbInfo list, and sets up the policy and plug-and-play checkboxes. The adapter pairs each device
 * with a server UsbInfo by vendor and product id, and each device checkbox click goes straight to
 * the server manager. The policy checkbox pauses or resumes sharing and switches every device
 * checkbox on or off through setChoiceEnabled.
 */
package com.huawei.ahdp.impl.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdptc.session.UsbDeviceInfo;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.List;

/**
 * 用于显示可共享的USB设备的对话框
 */
public class UsbDevicesDialog extends DialogPreference
{
	private HwUc hwUc;

	/**
	 * USB策略复选框
	 */
	private CheckBox policyCheckBox;

	/**
	 * USB即插即用复选框
	 */
	private CheckBox plugCheckBox;

	/**
	 * Cached copy of the USER_SETTING_USB_PLUG value, where 1 means checked; the click handler
	 * flips it and writes it back.
	 */
	private int plugSetting;

	private MultipleChoiceAdapter adapter;

	/**
	 * UsbDevicesDialog构造方法
	 * 
	 * @param context
	 * @param attrs
	 */
	public UsbDevicesDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.dailog_usb_devices);
	}

	private ListView listView;

	/**
	 * 绑定对话框布局中的控件
	 */
	@Override
	protected void onBindDialogView(View view)
	{
		listView = (ListView) view.findViewById(R.id.lv_server_usb_devices);

		policyCheckBox = (CheckBox) view.findViewById(R.id.cb_policy);

		plugCheckBox = (CheckBox) view.findViewById(R.id.cb_plug);

		// The cast requires the application object to be an AhdpApplication.
		hwUc = ((AhdpApplication) getContext().getApplicationContext()).getHwUc();

		// Device checkboxes start enabled only while server sharing is not paused.
		adapter = new MultipleChoiceAdapter(getContext(), !hwUc.getServerUsbManager().isPaused());

		// Both lists must be non-null before the list view draws, because getCount and getView use
		// them without null checks.
		adapter.setDevices(hwUc.getClientUsbManger().getUsbDevices());

		adapter.setUsbInfos(hwUc.getServerUsbManager().getUsbInfos());

		listView.setAdapter(adapter);

		//设置下USB 策略的CheckBox
		policyCheckBox.setChecked(hwUc.getUsbPolicy());

		//USB共享未暂停且USB策略关闭时，禁用并取消勾选USB策略选项
		if (!hwUc.getServerUsbManager().isPaused() && !hwUc.getUsbPolicy())
		{
			// The two checks below give four cases: sharing running with policy on stays checked;
			// running with policy off becomes unchecked and disabled; paused with policy on
			// becomes unchecked; paused with policy off stays unchecked. So the box is only
			// checked when sharing is running and the policy is on.
			policyCheckBox.setEnabled(false);
			policyCheckBox.setChecked(false);
		}
		//USB共享已暂停且USB策略打开时，取消勾选USB策略选项
		if (hwUc.getServerUsbManager().isPaused() && hwUc.getUsbPolicy())
		{
			policyCheckBox.setChecked(false);
		}
		policyCheckBox.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The toggle follows the manager's pause state, not the checkbox's checked value,
				// and getUsbPolicy is not changed here.
				if (!hwUc.getServerUsbManager().isPaused())
				{
					hwUc.getServerUsbManager().pauseSharing();
					// setChoiceEnabled calls notifyDataSetChanged, so every visible device
					// checkbox is redrawn as disabled.
					adapter.setChoiceEnabled(false);
				}
				else
				{
					hwUc.getServerUsbManager().resumeSharing();
					adapter.setChoiceEnabled(true);
				}
			}
		});

		//设置下USB的即插即用状态
		plugSetting = HDPSettings.get(getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG);
		// Any stored value other than 1 shows as unchecked.
		plugCheckBox.setChecked((plugSetting == 1) ? true : false);

		plugCheckBox.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Every value except 1 flips to 1; for example, a stored 2 shows unchecked, and
				// the first click writes 1.
				plugSetting = (plugSetting == 1) ? 0 : 1;
				// Saved on each click rather than when the dialog closes, and nothing in this
				// class undoes it when the dialog is cancelled.
				HDPSettings.set(getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG, plugSetting);
			}
		});

		super.onBindDialogView(view);
	}

	/**
	 * 组装对话框
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		//取消按钮
		builder.setNegativeButton(getContext().getString(R.string.usb_cancle), this);
		// Cancel is left as the only button, since each change is applied as soon as its checkbox
		// is clicked.
		builder.setPositiveButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * 自定义的ListView适配器
	 */
	public class MultipleChoiceAdapter extends BaseAdapter
	{
		/**
		 * 获取自定义布局文件的view
		 */
		private LayoutInflater inflater;

		/** 设置是否可以被使能, true 可以使能， false不可以使能 */
		private boolean enabled;

		/** USB列表中，设备列表 */
		private List<UsbDeviceInfo> deviceInfos;

		/** USB列表中，是否共享 */
		private List<UsbInfo> usbInfos;

		/**
		 * adapter
		 * 
		 * @param context
		 * @param enabled
		 *            设置是否可以被使能, true 可以使能， false不可以使能
		 */
		public MultipleChoiceAdapter(Context context, boolean enabled)
		{
			this.inflater = LayoutInflater.from(context);
			this.enabled = enabled;
		}

		/**
		 * 设置是否可以使能
		 * 
		 * @param enabled
		 *            true 可以被使能，false 不可以被使能
		 */
		public void setChoiceEnabled(boolean enabled)
		{
			this.enabled = enabled;
			notifyDataSetChanged();
		}

		/**
		 * 设置UsbDeviceInfo列表
		 * 
		 * @param deviceInfos
		 */
		public void setDevices(List<UsbDeviceInfo> deviceInfos)
		{
			this.deviceInfos = deviceInfos;
			notifyDataSetChanged();
		}

		/**
		 * 设置UsbInfo列表
		 * 
		 * @param usbInfos
		 */
		public void setUsbInfos(List<UsbInfo> usbInfos)
		{
			this.usbInfos = usbInfos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Every device gets a row, including devices that have no matching UsbInfo.
			return deviceInfos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return deviceInfos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * 获取列表项的视图
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			//得到自定义的布局view
			if (convertView == null)
			{
				// Recycled rows come back with their old state, so padding, text, checkbox
				// visibility and listener are all set again below on every call.
				convertView = inflater.inflate(R.layout.item_usb_devices, parent, false);
			}

			//通过convert获取子控件
			TwoLineListItem twoLineListItem = (TwoLineListItem) convertView;
			TextView text1 = twoLineListItem.getText1();
			TextView text2 = twoLineListItem.getText2();

			CheckBox checkBox = (CheckBox) twoLineListItem.findViewById(R.id.cb_select);

			//text1的具体实现
			text1.setPadding(40, 10, 10, 10);
			// The size is 40 raw pixels on every screen density.
			text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
			text1.setTypeface(null, Typeface.NORMAL);

			//text2的具体实现
			text2.setPadding(40, 0, 10, 10);
			// text2 is likewise sized in raw pixels, 30 on every density.
			text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			text2.setTextColor(Color.GRAY);
			text2.setTypeface(null, Typeface.NORMAL);

			//给text1，text2赋值
			final UsbDeviceInfo deviceInfo = (UsbDeviceInfo) getItem(position);
			text1.setText(deviceInfo.mName);
			// Ids are shown in lowercase hex with no padding; for example, a vid of 4660 shows as
			// 1234.
			text2.setText("VID: " + Integer.toHexString(deviceInfo.mVid) + "   PID: " + Integer.toHexString(deviceInfo.mPid));

			//判断各个设备的状态，做对应的展现处理
			UsbInfo tmp = null;
			// The first UsbInfo with the same vid and pid that showFromState accepts wins, so two
			// identical devices both pair with that same entry.
			for (UsbInfo usb : usbInfos)
			{
				if (usb.mVid == deviceInfo.mVid && usb.mPid == deviceInfo.mPid)
				{
					if (UsbInfo.showFromState(usb.mState))
					{
						tmp = usb;
						break;
					}
				}
			}

			//checkBox赋值动作
			if (tmp != null)
			{
				// enabled follows the pause state, so a visible box can be checked yet disabled
				// while sharing is paused.
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(tmp.mShared);
				checkBox.setEnabled(enabled);

				/**
				 * 保存匹配到的UsbInfo，供点击回调使用
				 */
				final UsbInfo selected = tmp;

				checkBox.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						//调用setUsbDeviceEnabled方法
						Log.d("UsbDevicesDialog", ("User has click: " + position));
						// Requests the opposite of the cached flag, then flips the cache so that
						// the next click or redraw starts from the new value.
						hwUc.getServerUsbManager().setUsbDeviceEnabled(!selected.mShared, selected.mVid, selected.mPid);

						selected.mShared = !selected.mShared;
					}
				});
			}
			else
			{
				//checkBox不需要展示
				checkBox.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}
}
