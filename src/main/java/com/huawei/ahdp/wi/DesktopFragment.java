/*
 * Shows each desktop in a list of VmModel entries as one page of a ViewPager with a circle page
 * indicator, and passes connect, reboot and shutdown requests to the host through
 * mmdesktopListener. The host is expected to call setListener and SetVmCount before addDesktop.
 * addDesktop needs the inflater and root view from onCreateView; if it runs earlier, it only
 * stores the list and width, and onResume later uses them to build the pages once. currentPage is
 * updated by the scroll callbacks and picks the VM that the click handlers act on. After a reboot
 * or shutdown, a timer asks the host to refresh the VM list a few times.
 */
package com.huawei.ahdp.wi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.CertWarningListener;
import com.huawei.ahdp.utils.CirclePageIndicator;
import com.huawei.ahdp.utils.PageIndicator;
import com.huawei.ahdp.utils.TimeoutTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DesktopFragment extends Fragment implements CertWarningListener {

	/**
	 * Host callbacks through which each user action on a page leaves the fragment. Most receive
	 * the VmModel of the current page; onPreVMPatternUnlock gets an index into the full list
	 * instead.
	 */
	public interface mmdesktopListener {

	public void onStartConnect(VmModel vm);
	public void onStopUserVM(VmModel vm, boolean bforce);
	public void onRebootVm(VmModel vm, boolean bforce);
	public void onUpdateVm(boolean isLoopCall);
	public void onPreVMPatternUnlock(int position);

	}

	View desktopView = null;
	LayoutInflater inflater = null;
	private ViewPager mViewPager = null;
	PageIndicator mIndicator = null;
	List<View> viewList = null;
	/**
	 * Parallel to viewList: entry i is the VM shown on page i, so a page index maps straight to
	 * its VM.
	 */
	List<VmModel> pageVmList = null;
	/**
	 * Index of the page last reported by a scroll callback; it is kept across rebuilds, so
	 * addDesktop reopens the same page.
	 */
	int currentPage = 0;

	/**
	 * Full list as given to addDesktop, including entries that were skipped for a missing name or
	 * state; onPreVMPatternUnlock and autologon index into this list.
	 */
	ArrayList<VmModel> deskList = null;
	TextView noinfo = null;

	int vmcount = 0;
	int appcount = 0;
	/**
	 * True from onCreateView until onResume has rebuilt the pages once.
	 */
	boolean bCreated = false;
	/**
	 * Width in pixels from which every size in the pages and the restart dialog is scaled.
	 */
	int visible_width = 0;
	private boolean isEmergencyMode = false;
	String cloud_mode = null;


	TimeoutTimer updateDesktopTimer = new TimeoutTimer(this,15000,5);
	/**
	 * Timeouts since the last startUpdateTimer; onTimeOut stops the timer when this reaches 5.
	 */
	int  updateDesktopTimerCount = 0;

	public mmdesktopListener listener = null;


	/**
	 * vm的重启选项类型
	 * 0: 无
	 * 1：全部选项（重启、强制重启、强制关机）
	 * 2：仅重启
	 */
	final int vm_reboot_type_none = 0;
	final int vm_reboot_type_both = 1;
	final int vm_reboot_type_single = 2;

	/**
	 * Decides which restart options a VM gets, in passes where each later rule overrides the
	 * earlier ones. First comes the type: singleVm gives both; vmGroup gives both only when
	 * groupVmOpFlag is set and not "false"; vmStaticGroup gives both only when its flag is present
	 * and not "true"; any other type gives none. Then the platform kind, Linux and public-cloud
	 * rules apply. Example: a vmGroup with flag "true", platform kind "1", Windows and a private
	 * cloud goes to both, then to single, and stays single. A null VM gives none, and getType must
	 * not be null.
	 */
	private int  checkVMtype(VmModel vm) {
		int res = vm_reboot_type_none;
		if(vm != null) {

			if (!vm.getType().equals("singleVm")){
				if(vm.getType().equals("vmGroup")) {
					String groupVmOpFlag = vm.getGroupVmOpFlag();
					if(groupVmOpFlag == null || groupVmOpFlag.equals("false")){
						res = vm_reboot_type_none;
					}else{
						res = vm_reboot_type_both;
					}
				}else if(vm.getType().equals("vmStaticGroup")) {
					String isFistSG = vm.getIsFistStaticGroup();
					if(isFistSG != null && !isFistSG.equals("true")){
						res = vm_reboot_type_both;
					}else{
						res = vm_reboot_type_none;
					}


				}
			}else{
				res = vm_reboot_type_both;
			}

			// Platform kind "2" forces both options, and any other positive number limits the VM
			// to a plain restart. "0" or a negative number keeps the type result, and a
			// non-numeric value makes Integer.valueOf throw NumberFormatException.
			if(vm.getPlatformKind()!=null && !vm.getPlatformKind().isEmpty()){
				if(vm.getPlatformKind().equals("2")){
					res = vm_reboot_type_both;
				}else if(Integer.valueOf(vm.getPlatformKind())>0){
					res = vm_reboot_type_single;
				}
			}

			// Beyond the previous rule, the only effect is that a Linux VM with platform kind "0"
			// gets both options whatever its type.
			if (vm.getOsType()!=null && vm.getOsType().equals("linux")) {
				if("2".equals(vm.getPlatformKind()) || "0".equals(vm.getPlatformKind()))
					res = vm_reboot_type_both;
			}

			// On a public cloud, platform kind "1" gets both options back instead of the single
			// result set above.
			if(cloud_mode != null && "1".equals(vm.getPlatformKind()) && cloud_mode.equals("public")){
				res = vm_reboot_type_both;
			}
		}

		return res;
	}

	/**
	 * Latest restart dialog. Each button handler dismisses whichever dialog this field holds, and
	 * each tap on a restart icon replaces it.
	 */
	AlertDialog mRestartDialog = null;
	int imageViewWidth = 0;
	int buttonWidth	= 0;

	/**
	 * Makes the restart icon visible and binds it to open a dialog with three icon-and-button
	 * rows: restart, force restart and force shutdown. The page layout is captured so the chosen
	 * action can grey that page at once.
	 */
	private void dialogRestart(ImageView desktop_restart, ImageView desktop_connect ,
						final RelativeLayout layout,
						boolean bAdvanceOption){

		desktop_restart.setVisibility(View.VISIBLE);

		desktop_restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				View DesktopRestart = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restart,null);
				ImageView icon_restart = (ImageView)DesktopRestart.findViewById(R.id.icon_restart);
				Button buttonRestart = (Button)DesktopRestart.findViewById(R.id.restart);
				ImageView icon_forcerestart = (ImageView)DesktopRestart.findViewById(R.id.icon_forcerestart);
				Button buttonForceRestart = (Button)DesktopRestart.findViewById(R.id.force_restart);
				ImageView icon_forceshutdown = (ImageView)DesktopRestart.findViewById(R.id.icon_forceshutdown);
				Button buttonForceShutdown = (Button)DesktopRestart.findViewById(R.id.force_shutdown);

				// Sizes follow the menu text length per language. Any other language uses the
				// English sizes. With a width of 1000 in
				// English, icons are 120 px and buttons 470 px, so the dialog is 590 by 360.
				String language = Locale.getDefault().getLanguage();
				if (("en").equals(language)) {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.47f);
				}else if (("zh").equals(language)) {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.38f);
				}else if (("fr").equals(language)) {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.60f);
				}else if (("de").equals(language)) {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.38f);
				}else if (("pt").equals(language) ||(("es").equals(language))) {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.58f);
				}else {
					imageViewWidth = (int) (visible_width * 0.12f);
					buttonWidth = (int) (visible_width * 0.47f);
				}


				// The icons form a left column and each button sits to the right of its icon, with
				// rows stacked by the BELOW rules. That makes the window one icon plus one button
				// wide and three icons high.
				icon_restart.setLayoutParams(new RelativeLayout.LayoutParams(imageViewWidth,imageViewWidth));

				RelativeLayout.LayoutParams iconForceRestartParams = new RelativeLayout.LayoutParams(imageViewWidth,imageViewWidth);
				iconForceRestartParams.addRule(RelativeLayout.BELOW, R.id.icon_restart);
				icon_forcerestart.setLayoutParams(iconForceRestartParams);

				RelativeLayout.LayoutParams iconForceShutdownParams = new RelativeLayout.LayoutParams(imageViewWidth,imageViewWidth);
				iconForceShutdownParams.addRule(RelativeLayout.BELOW, R.id.icon_forcerestart);
				icon_forceshutdown.setLayoutParams(iconForceShutdownParams);

				RelativeLayout.LayoutParams buttonRestartParams = new RelativeLayout.LayoutParams(buttonWidth,imageViewWidth);
				buttonRestartParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon_restart);
				buttonRestart.setLayoutParams(buttonRestartParams);

				RelativeLayout.LayoutParams buttonForceRestartParams = new RelativeLayout.LayoutParams(buttonWidth,imageViewWidth);
				buttonForceRestartParams.addRule(RelativeLayout.BELOW, R.id.restart);
				buttonForceRestartParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forcerestart);
				buttonForceRestart.setLayoutParams(buttonForceRestartParams);

				RelativeLayout.LayoutParams buttonForceShutdownParams = new RelativeLayout.LayoutParams(buttonWidth,imageViewWidth);
				buttonForceShutdownParams.addRule(RelativeLayout.BELOW, R.id.force_restart);
				buttonForceShutdownParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forceshutdown);
				buttonForceShutdown.setLayoutParams(buttonForceShutdownParams);


				// INVISIBLE rather than GONE keeps all three rows in the layout, which matches the
				// three-icon window height set below.
				if(!bAdvanceOption){
					icon_forcerestart.setVisibility(View.INVISIBLE);
					buttonForceRestart.setVisibility(View.INVISIBLE);
					icon_forceshutdown.setVisibility(View.INVISIBLE);
					buttonForceShutdown.setVisibility(View.INVISIBLE);
				}

				buttonRestart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(deskList!=null && listener != null) {
							// Acts on the VM of the visible page, which holds the tapped icon;
							// that page is greyed and the update timer starts polling.
							listener.onRebootVm(pageVmList.get(currentPage), false);
							layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.computer_unusable));

							startUpdateTimer();
						}
						mRestartDialog.dismiss();
					}
				});
				buttonForceRestart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onRebootVm(pageVmList.get(currentPage),true);
						layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.computer_unusable));

						startUpdateTimer();
						mRestartDialog.dismiss();
					}
				});
				buttonForceShutdown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Force shutdown goes through onStopUserVM with bforce true, while the two
						// restart buttons use onRebootVm.
						listener.onStopUserVM(pageVmList.get(currentPage),true);
						layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.computer_unusable));
						startUpdateTimer();
						mRestartDialog.dismiss();
					}
				});

				mRestartDialog = new AlertDialog.Builder(getActivity())
						.setView(DesktopRestart)
						.show();
				mRestartDialog.getWindow().setLayout(imageViewWidth + buttonWidth, 3 * imageViewWidth);

			}
		});
	}



	   /**
	    * Starts the timer only if it is idle but resets the count in every case. A second action
	    * during polling therefore gets a fresh run of timeouts instead of a second timer.
	    */
	   final void startUpdateTimer() {
		   if (!updateDesktopTimer.isRunning())
			   updateDesktopTimer.start(true);

		   updateDesktopTimerCount = 0;
	   }

		private void stopUpdateTimer() {

			if (updateDesktopTimer.isRunning())
			updateDesktopTimer.stop();
	}
	/**
	 * The counts feed autologon, and cloud_mode feeds checkVMtype, so cloud_mode must be set
	 * before addDesktop for the public-cloud rule to apply.
	 */
	public void SetVmCount(int vms, int apps,String cloud_mode) {
		vmcount = vms;
		appcount = apps;
		this.cloud_mode = cloud_mode;
	}

	@SuppressLint("NewApi")
	public void addDesktop(ArrayList<VmModel> list,int width) {
		deskList = list;
		visible_width = width;

		// Before onCreateView the list and width are still stored above, so onResume can build the
		// pages later.
		if(deskList == null || inflater == null) return;

		viewList = new ArrayList<View>();
		pageVmList = new ArrayList<VmModel>();

		for (VmModel vm : deskList) {

			if(vm.getName()==null || vm.getName().isEmpty()) continue;
			if(vm.getState() == null || vm.getState().isEmpty()) continue;

			View app = inflater.inflate(R.layout.desktop_layout, null);
			if(app == null) continue;

			RelativeLayout mLayoutR = (RelativeLayout) app.findViewById(R.id.desktop_layout_r);
			if(mLayoutR!=null) {

				// With a width of 1000, the page is 500 by 500 and the connect area has 100 px
				// bottom padding. The restart icon is 75 px square with a 45 px right margin and a
				// 110 px bottom margin, and the connect icon is 117 by 95.
				ViewGroup.LayoutParams lp = mLayoutR.getLayoutParams();;
				lp.width = (int)(visible_width*0.5f);
				lp.height = (int)(visible_width*0.5f);
				mLayoutR.setLayoutParams(lp);
			}
			TextView mTitleTextView = (TextView) app.findViewById(R.id.desktop_text);
			if(mTitleTextView!=null) {
				mTitleTextView.setText(vm.getName());


			}else
				return;

			ImageView mImageView = (ImageView) app.findViewById(R.id.desktop_connect);
			if(mImageView==null) return;

			ImageView desktop_restart = (ImageView) app.findViewById(R.id.desktop_restart);
			if(desktop_restart==null) return;

			LinearLayout mConnectView = (LinearLayout) app.findViewById(R.id.desktop_connect_l);
			if(mConnectView!=null) {
				mConnectView.setPadding(0, 0, 0, (int)(visible_width*0.1f));
			}
			else
				return;

			//重启图标靠右放置在连接区域下方

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(visible_width*0.075f),(int)(visible_width*0.075f));
			lp.setMargins(0,0,(int)(visible_width*0.045f),(int)(visible_width*0.11f));
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.BELOW,R.id.desktop_connect_l);
			desktop_restart.setLayoutParams(lp);

			ViewGroup.LayoutParams connectLp = mImageView.getLayoutParams();
			connectLp.width = (int)(visible_width*0.117f);
			connectLp.height = (int)(visible_width*0.095f);
			mImageView.setLayoutParams(connectLp);

			// Only the UNREGISTER state, in any letter case, greys the page. API 16 and later use
			// setBackground in place of setBackgroundDrawable.
			if(vm.getState()!=null && vm.getState().equalsIgnoreCase("UNREGISTER") ) {
				if(Build.VERSION.SDK_INT>=16)
					mLayoutR.setBackground(getResources().getDrawable(R.drawable.computer_unusable));
				else
					mLayoutR.setBackgroundDrawable(getResources().getDrawable(R.drawable.computer_unusable));
			}


			mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the VM's index in the full deskList, not the page number. With
					// deskList [A with no name, B], the only page is B, so page 0 sends 1.
					listener.onPreVMPatternUnlock(deskList.indexOf(pageVmList.get(currentPage)));
				}
			});


			// None hides the restart icon, single gives a restart-only dialog, and both gives the
			// full dialog. In emergency mode, a VM with both options gets no handler, and its icon
			// keeps the visibility set by its layout.
			int checkVMtype = checkVMtype(vm);
			if(checkVMtype == vm_reboot_type_none){
				desktop_restart.setVisibility(View.INVISIBLE);
			}
			else if(vm_reboot_type_single == checkVMtype) {//简略重启图标内容
				dialogRestart(desktop_restart, mImageView, mLayoutR,false);
			}else if(!isEmergencyMode){
				dialogRestart(desktop_restart, mImageView, mLayoutR, true);
			}
			// Adding to both lists together keeps page i and VM i aligned.
			viewList.add(app);
			pageVmList.add(vm);
		}

		DesktopPagerAdapter adapter = new DesktopPagerAdapter(viewList);

		mViewPager = (ViewPager) desktopView.findViewById(R.id.viewpager);

		mViewPager.setAdapter(adapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
				// The argument is the scroll state, and 0 is ViewPager's idle state, so the
				// indicator is synced only once a swipe settles.
				if (position == 0) {
					if (mIndicator != null) {
						mIndicator.setCurrentItem(currentPage);
					}
				}

			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				// position is the leftmost page on screen during a scroll, so currentPage lands on
				// the shown page when scrolling stops.
				currentPage = position;
			}

			@Override
			public void onPageSelected(int arg0) {

			}

		});

		mViewPager.setCurrentItem(currentPage);

		mIndicator = (CirclePageIndicator) desktopView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager, currentPage);
		mIndicator.notifyDataSetChanged();

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				currentPage = position;
			}

			@Override
			public void onPageSelected(int position) {

			}
		});

	}

	/**
	 * Connects at once only when there is exactly one VM and no app. It uses the first entry of
	 * deskList, even if that entry got no page, and does nothing without a listener.
	 */
	public void autologon(){

		if( vmcount == 1 && appcount == 0 && deskList!=null) {
			if(listener !=null)
			listener.onStartConnect(deskList.get(0));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		desktopView = inflater.inflate(R.layout.fragment_item1, null);
		this.inflater = inflater;
		bCreated = true;

		Bundle bundle = this.getArguments();
		if(bundle != null) {
			// A missing key reads as false; without arguments the field also stays false.
			isEmergencyMode = bundle.getBoolean("isEmergencyLogin");

		}

		return desktopView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling stops when the fragment leaves the foreground, and onResume does not restart it.
		stopUpdateTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds only once per created view, either for a list that arrived before the view
		// existed or for a recreated view.
		if (bCreated && deskList!=null ) {
			addDesktop(deskList,visible_width);
			bCreated = false;
		}

	}

	@Override
	public void onTimeOut(int TimeId) {
		updateDesktopTimerCount ++ ;
		if ( updateDesktopTimerCount == 5) {
			stopUpdateTimer();
		}
		else
			if(listener != null)
				listener.onUpdateVm(true);

	}

	public void setListener(mmdesktopListener l) {
		listener = l;
	}
}
