/*
 * Binds server-list rows from a cursor and sizes each row's views from the unit width and height
 * given through setUnitSize. The view binder shows the decrypted server URL and builds a title
 * from the server name plus the decrypted username. getView inflates or reuses rows through
 * ViewHolder, scales margins, text and buttons, and shows the edit, copy and delete buttons only
 * on the row marked in checkedStates. An arrow tap either posts an edit message at once or toggles
 * that row's selection, depending on a setting. Each button posts a message carrying
 * selectedPosition to the static handler, which must be set through setHandler before any tap.
 */
package com.huawei.ahdp.impl.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SimpleCursorListViewAdapter
 */
public class SimpleCursorListViewAdapter extends SimpleCursorAdapter {
	//上下文
	private Context context;

	// 记录屏幕宽度
	private float unitWidth;

	// 记录屏幕高度
	private float unitHeight;

	// 通用item宽高
	private float itemHeightRatio = 0.09375f;

	/**
	 * Height of the right-hand container as a fraction of unitHeight.
	 */
	private float rightHeightRatio = 0.0938f;

	/**
	 * Fraction of unitHeight used as the title's top margin; unitHeight 1280 gives (int) 10.624 =
	 * 10 px.
	 */
	private float topMarginRatio = 0.0083f;

	// 字体大小
	private float titleTextSizeRatio = 0.0458f;

	/**
	 * Recomputed from the default locale's language at the start of every getView, so this initial
	 * 0 is never used for sizing.
	 */
	private float buttonTextSizeRatio = 0;

	/**
	 * Subtitle text size as a fraction of unitWidth; unitWidth 720 gives 18 px.
	 */
	private float subtitleTextSizeRatio = 0.025f;

	/**
	 * Width of each of the three buttons as a fraction of unitWidth; it is also subtracted three
	 * times when a selected row's text area is narrowed.
	 */
	private float buttonWidthRatio = 0.18f;

	/**
	 * Used for the arrow container's width against unitWidth and its height against unitHeight.
	 */
	private float arrowSizeRatio = 0.1f;

	//List显示数据时的布局容器
	static class ViewHolder {

		TextView title;

		TextView subtitle;

		RelativeLayout arrowContainer;

		ImageView arrowImage;

		RelativeLayout textContainer;

		RelativeLayout rightContainer;

		/**
		 * The three action buttons are shown only on the selected row.
		 */
		Button editButton;

		Button copyButton;

		Button deleteButton;
	};

	// 服务器列表处理编辑
	public static final int SERVERLIST_EDIT = 1;

	// 服务器列表处理复制
	public static final int SERVERLIST_COPY = 2;

	// 服务器列表处理删除
	public static final int SERVERLIST_DELETE = 3;

	// 更新适配器
	public static final int UPDATE_ADAPTER = 0;

	/**
	 * Shared by every adapter instance; it receives SERVERLIST_EDIT, SERVERLIST_COPY or
	 * SERVERLIST_DELETE with a row position in arg1.
	 */
	private static Handler handler;

	/**
	 * Holds the row bound most recently in getView and is reassigned on each call; per-row holders
	 * live in each view's tag.
	 */
	private ViewHolder holder = null;

	/**
	 * Row position posted by the action buttons; it changes only when an arrow tap toggles a
	 * selection.
	 */
	private int selectedPosition = 0;

	private SimpleCursorAdapter.ViewBinder binder;

	/**
	 * Maps a row position to whether that row's buttons are shown.
	 */
	private Map<Integer, Boolean> checkedStates = null; //监听选中还是未选中 
	private int layoutResource = 0;            //资源ID

	/**
	 * Position of the arrow tapped last, or -1 when there is none.
	 */
	int previousId = -1;

	int currentId = -1;


	/**
	 * setHandler
	 * @param handler Handler
	 */
	public static void setHandler(Handler handler) {
		// Static, so the last handler set serves every adapter instance.
		SimpleCursorListViewAdapter.handler = handler;
	} 


	/**
	 * SimpleCursorListViewAdapter
	 */
	@SuppressLint("UseSparseArrays")
	public SimpleCursorListViewAdapter(Context context,
			int layout, Cursor c, String[] from, int[] to) {
		// The superclass keeps the from and to mapping; the binder below takes over how the mapped
		// views are filled.
		super(context, layout, c, from, to);
		// Handles every mapped column and returns true, so SimpleCursorAdapter never applies its
		// default text binding.
		binder = new SimpleCursorAdapter.ViewBinder() {
			// Carries state across columns of a row: servername sets it and username appends to
			// it, so servername must be bound before username. For example, server name srv1 and
			// username u give srv1-u.
			private String label = "";
			@Override
			public boolean setViewValue(View v, Cursor c, int columnIndex) {
				// 获取内容文本视图
				TextView tv = (TextView) v;
				//如果为服务器地址
				if (c.getColumnIndex("serverurl") == columnIndex) {
					// The URL column holds encrypted text and is shown decrypted, without touching
					// label.
					tv.setText(KmcEncrypter.decrypt(c.
							getString(columnIndex)));
					return true;
				}

				if (c.getColumnIndex("servername") 
						== columnIndex) {
					// The server name column starts a new label, which drops the previous row's
					// text.
					label = c.getString(columnIndex);
				} else if (c.getColumnIndex("username") 
						== columnIndex) {
					String temp = KmcEncrypter.decrypt(c
							.getString(columnIndex));

					// A null or empty decrypted username leaves label as the bare server name.
					if (null != temp && !temp.isEmpty()) {
						label = label + "-" + temp;
					}
				}
				// Every column other than the URL receives the current label.
				tv.setText(label);

				return true;
			}
		};
		this.context = context;
		this.layoutResource = layout;

		checkedStates = new HashMap<Integer, Boolean>();
		//初始化 Map将所有的项设置为未选择
		int count = (c == null || c.getCount() == 0) 
				? 0 : c.getCount();
		// One false entry for each row in the cursor at construction time; a null or empty cursor
		// leaves the map empty.
		for (int i = 0; i < count; i++) {
			checkedStates.put(i, false);
		}
		this.setViewBinder(binder);
	}

	/**
	 * 清空选择
	 */
	public void clearSelection() {
		// Resets the tap history and unchecks keys 0 up to size minus one, which are the keys the
		// constructor filled. The redraw then hides the buttons on every row.
		previousId = -1;
		currentId = -1;
		if (checkedStates != null) {
			for (int i = 0; i < checkedStates.size(); i++) {
				checkedStates.put(i, false);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * 更新单元格尺寸
	 * @param width 单元格的宽度
	 * @param height 单元格的高度
	 */
	public void setUnitSize(float width, float height) {
		// Must be called before rows are drawn; while both are still 0, every computed size is 0
		// px.
		this.unitHeight = height;
		this.unitWidth = width;
	}

	/* (non-Javadoc)
	 * @see android.widget.SimpleCursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
    public View getView(final int position, View convertView, 
    		final ViewGroup parent) {
		// Button text is smaller for French, Spanish and German: with unitWidth 720, fr gives
		// 23.76 px and any language outside the three gives 32.976 px.
		String language = Locale.getDefault().getLanguage(); 
		if ("fr".equals(language)) {
			buttonTextSizeRatio = 0.033f; 
		} else if ("es".equals(language)) {
			buttonTextSizeRatio = 0.038f; 
		} else if ("de".equals(language)) {
			buttonTextSizeRatio = 0.04f; 
		} else {
			buttonTextSizeRatio = 0.0458f; 
		}

		// With a null context no row setup happens and the superclass builds the view alone.
		if (context != null) {
			// 如果当前转换视图为空
			if (convertView == null) {
				// 获取布局填充
				LayoutInflater li = LayoutInflater.from(context.
						getApplicationContext());
				convertView = li.inflate(layoutResource, null);

				// The view lookups are done once per inflated row and cached in the tag for reuse.
				holder = new ViewHolder();
				//设置标题
				holder.title = (TextView) convertView.findViewById(R.id.user_list_text1);

				holder.subtitle = (TextView) convertView.
						findViewById(R.id.user_list_text2);
				holder.textContainer = (RelativeLayout) convertView.
						findViewById(R.id.user_list_text);
				holder.rightContainer = (RelativeLayout) convertView.
						findViewById(R.id.user_list_right);
				holder.arrowImage = (ImageView) convertView.
						findViewById(R.id.list_right_arraw);
				holder.arrowContainer = (RelativeLayout) convertView.
						findViewById(R.id.relative_right_arrow);
				holder.editButton = (Button) convertView.
						findViewById(R.id.btnEdit);
				holder.copyButton = (Button) convertView.
						findViewById(R.id.btnCopy);
				holder.deleteButton = (Button) convertView.
						findViewById(R.id.btnDelete);

				// 设置convertView的标签
				convertView.setTag(holder);
			} else {
				// A recycled row gets its cached holder back; this relies on every convertView
				// having been inflated by the branch above.
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置服务器名
			if (holder.title != null) {
				// 设置title的上边距
				RelativeLayout.LayoutParams layoutparams = 
						(RelativeLayout.LayoutParams) holder.title.
						getLayoutParams();
				layoutparams.topMargin = (int) (topMarginRatio * unitHeight);
				holder.title.setLayoutParams(layoutparams);
				//字体大小随屏幕大小变化
				float textTitleSize = titleTextSizeRatio * unitWidth;
				// Sizes are in raw pixels taken from the unit width; unitWidth 720 gives a 32.976
				// px title.
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textTitleSize);
				holder.title.setTextColor(Color.parseColor("#050505"));
			}  
			// 设置服务器IP地址和端口
			if (holder.subtitle != null) {
				// 设置subtitle的布局
				LayoutParams layoutparams = holder.subtitle.getLayoutParams();
				// The existing params are applied again unchanged.
				holder.subtitle.setLayoutParams(layoutparams);
				float textSubtitleSize = subtitleTextSizeRatio * unitWidth;
				holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSubtitleSize);
				holder.subtitle.setTextColor(Color.parseColor("#080808"));
			}
			//设置外层容器的宽度和高度
			if (holder.textContainer != null) {
				//设置宽度
				LayoutParams layoutparams = holder.textContainer.getLayoutParams();
				// The width is reset to wrap content on every bind because the selected-row branch
				// below sets a fixed width, and a recycled view would otherwise keep it.
				layoutparams.width = LayoutParams.WRAP_CONTENT;
				//设置高度
				layoutparams.height = (int)(itemHeightRatio * unitHeight);
				holder.textContainer.setLayoutParams(layoutparams);
			}
			//设置外层容器的宽度和高度
			if (holder.rightContainer != null) {
				//设置宽度
				LayoutParams layoutparams = holder.rightContainer.getLayoutParams();
				layoutparams.width = LayoutParams.MATCH_PARENT;
				//设置高度
				layoutparams.height = (int)(rightHeightRatio * unitHeight);
				holder.rightContainer.setLayoutParams(layoutparams);
			}

			// 设置右箭头图片
			if (holder.arrowContainer != null) {
				//设置右箭头的相对位置
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) 
						holder.arrowContainer.getLayoutParams();
				//箭头的高和宽
				layoutparams.width = (int) (unitWidth * arrowSizeRatio); 
				layoutparams.height = (int) (unitHeight * arrowSizeRatio); 
				holder.arrowContainer.setLayoutParams(layoutparams);

				// The row position is stored as the container's id so the shared listener can read
				// it back through v.getId().
				holder.arrowContainer.setId(position);

				holder.arrowContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// When the setting reads 0, a tap posts SERVERLIST_EDIT for this row
						// straight away; any other value makes the tap toggle the row's action
						// buttons instead.
						boolean forbiddenWiEdit = ((HDPSettings.get(context,
								HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) != 0) ? true : false);
						if (!forbiddenWiEdit) {
							Message msg = new Message();
							msg.arg1 = position;
							msg.what = SERVERLIST_EDIT;
							handler.sendMessage(msg);
							return;
						}
						
						// Tapping a different row clears every selection first, so at most one row
						// is checked; tapping the same row again skips the clear and the toggle
						// turns it off.
						currentId = v.getId();

						if (previousId != currentId) {
							clearSelection();
						}

						previousId = v.getId();


						checkedStates.put(v.getId(), !checkedStates.get(v.getId()));
						// The action buttons then post this position.
						selectedPosition = v.getId();

						notifyDataSetChanged();
					}
				});
			}

			RelativeLayout.LayoutParams layoutparams = null;
			// 设置编辑按钮
			if (holder.editButton != null) {
				//设置相对位置
				layoutparams = (RelativeLayout.LayoutParams) holder.editButton.
						getLayoutParams();
				// Each button gets a fixed width, for example 0.18 × 720 = 129 px.
				layoutparams.width = (int) (unitWidth * buttonWidthRatio);
				layoutparams.height = LayoutParams.MATCH_PARENT;
				holder.editButton.setLayoutParams(layoutparams);
				//字体大小
				float textButtonSize = buttonTextSizeRatio * unitWidth;
				holder.editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
				holder.editButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = new Message();
						// Posts selectedPosition rather than this row's position; the buttons are
						// visible only on the row that set selectedPosition.
						msg.arg1 = selectedPosition;
						msg.what = SERVERLIST_EDIT;
						handler.sendMessage(msg);
					}
				});
			}

			// 设置复制按钮
			if (holder.copyButton != null) {
				//设置相对位置
				layoutparams = (RelativeLayout.LayoutParams) holder.copyButton.
						getLayoutParams();
				layoutparams.width = (int) (unitWidth * buttonWidthRatio);
				layoutparams.height = LayoutParams.MATCH_PARENT;
				holder.copyButton.setLayoutParams(layoutparams);
				//字体大小
				float textButtonSize = buttonTextSizeRatio * unitWidth;
				holder.copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
				holder.copyButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.arg1 = selectedPosition;
						msg.what = SERVERLIST_COPY;
						handler.sendMessage(msg);
					}
				});
			}

			// 设置删除按钮
			if (holder.deleteButton != null) {
				//设置相对位置
				layoutparams = (RelativeLayout.LayoutParams) holder.deleteButton.
						getLayoutParams();
				layoutparams.width = (int) (unitWidth * buttonWidthRatio);
				layoutparams.height = LayoutParams.MATCH_PARENT;
				holder.deleteButton.setLayoutParams(layoutparams);
				//字体大小
				float textButtonSize = buttonTextSizeRatio * unitWidth;
				holder.deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
				holder.deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.arg1 = selectedPosition;
						msg.what = SERVERLIST_DELETE;
						handler.sendMessage(msg);
					}
				});
			}

			// 选中点击后则显示按钮，判断checkedStates这个map里的value，如果为true则显示按钮
			if (checkedStates.get(position)) {

				holder.editButton.setVisibility(View.VISIBLE);
				holder.copyButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setVisibility(View.VISIBLE);

				LayoutParams params = holder.textContainer.getLayoutParams();

				// The text area leaves room for three buttons, the arrow and a 0.08 share: 1 −
				// 0.54 − 0.1 − 0.08 = 0.28, so unitWidth 720 gives 201 px.
				params.width = (int) ((1.0f - 3 * buttonWidthRatio - arrowSizeRatio - 0.08) * unitWidth);

				params.height = (int) (itemHeightRatio * unitHeight);

				holder.textContainer.setLayoutParams(params);
			} else {
				// INVISIBLE keeps the buttons' space in the layout, unlike GONE.
				holder.editButton.setVisibility(View.INVISIBLE);
				holder.copyButton.setVisibility(View.INVISIBLE);
				holder.deleteButton.setVisibility(View.INVISIBLE);
			}
		}

		// The superclass reuses the prepared convertView and fills its mapped columns through the
		// view binder.
		return super.getView(position, convertView, parent);
	}

}
