/*
 * Binds VmModel desktops to RecyclerView cards that show a name, an OS and state icon, and a tag
 * with a highlighted background for the desktop the activity's HwCloudParam marks as current. Card
 * size is shared state. A posted measurement of each inflated item fills itemWidth and itemHeight
 * and forces a rebind, and every bind then sets the other axis to two thirds of that measure. The
 * shutdown and reboot icons open a dialog whose normal and forced buttons call shutDownVm or
 * rebootVm. Those send the sid and the token decrypted from the UpdateVmList singleton to the
 * activity's server URL through WIInterface.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDeskAdapter extends RecyclerView.Adapter {
    /**
     * Opacity given to every bound card's content layout, in the 0 to 1 range that View.setAlpha
     * takes.
     */
    public static final float ALPHA_DESK_CONTENT = 0.8f;
    /**
     * Must be a BaseAppCompatActivity, because binding, the icon click and both static VM calls
     * cast it to that type.
     */
    Activity activity;
    private ArrayList<VmModel> vmModels;
    private LayoutInflater inflater;
    /**
     * Chooses which axis is measured and which is derived: landscape measures width and derives
     * height, and portrait does the reverse.
     */
    boolean isLandscape;

    /**
     * Holds the adapter position of the card whose root was clicked last.
     */
    int selectedPosition;
    /**
     * Shared by all holders and overwritten by each inflated item's posted measurement. Both stay
     * 0 until the first post runs, so an early bind gives the card a derived size of 0 until the
     * rebind that the post triggers.
     */
    int itemWidth = 0;
    int itemHeight = 0;

    public MyDeskAdapter(Activity activity, ArrayList<VmModel> vmModels, boolean isLandscape) {
        this.activity = activity;
        this.vmModels = vmModels;
        this.isLandscape = isLandscape;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Creates a holder for item_my_desk and defers measurement with post, so the view's measured
     * size from a layout pass can be read instead of the zero it has right after inflation.
     */
    public MyViewHolder inflateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_my_desk, parent, false);
        view.post(new Runnable() {
            @Override
            public void run() {
                if (isLandscape) { // 横屏
                    // Landscape keeps the laid-out width and re-measures with that width fixed and
                    // an unspecified height (a spec of 0 is UNSPECIFIED with size 0) to read the
                    // natural height. Example: a width of 300 later binds a card height of 300 * 2
                    // / 3 = 200.
                    itemWidth = view.getMeasuredWidth();
                    int spec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
                    view.measure(spec, 0);
                    itemHeight = view.getMeasuredHeight();
                } else {
                    // Portrait mirrors this: it keeps the measured height, fixes it exactly and
                    // reads the natural width. A height of 270 later binds a card width of 270 * 2
                    // / 3 = 180.
                    itemHeight = view.getMeasuredHeight();
                    int spec = View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY);
                    view.measure(0, spec);
                    itemWidth = view.getMeasuredWidth();
                }
                // Rebinds every visible item so onBindViewHolder applies the new sizes; each
                // inflated holder triggers this once.
                notifyDataSetChanged();
            }
        });
        return new MyViewHolder(view);
    }

    /**
     * Stores the given list reference and rebinds everything. The list must be non-null, since
     * getItemCount dereferences it directly.
     */
    public void setVmModels(ArrayList<VmModel> vmModels) {
        this.vmModels = vmModels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return vmModels.size();
    }

    @RequiresApi
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MyViewHolder myViewHolder = (MyViewHolder) holder;

        // Leaves the holder untouched when there is no data, or no activity to load drawables and
        // strings from.
        if (vmModels == null || vmModels.size() == 0 || activity == null) {
            return;
        }


        final VmModel model = vmModels.get(position);
        // Items without a name are cleared and skipped, with no size or highlight set.
        if (model == null || TextUtils.isEmpty(model.getName())) {
            myViewHolder.deskNameText.setText("");
            myViewHolder.deskIcon.setImageDrawable(null);
            // Clearing the listeners stops a recycled holder from acting on the model it showed
            // before.
            myViewHolder.rootLayout.setOnClickListener(null);
            myViewHolder.shutDownImage.setOnClickListener(null);
            myViewHolder.rebootImage.setOnClickListener(null);
            myViewHolder.deskIcon.setOnClickListener(null);
            return;
        }

        // Only the derived axis is overridden: landscape sets height to two thirds of itemWidth,
        // portrait sets width to two thirds of itemHeight, and the other dimension keeps its
        // layout value.
        ViewGroup.LayoutParams layoutParams = myViewHolder.rootLayout.getLayoutParams();
        myViewHolder.rootLayout.measure(0, 0);
        if (this.isLandscape) {
            layoutParams.height = itemWidth * 2 / 3;
        } else {
            layoutParams.width = itemHeight * 2 / 3;
        }

        //Highlight item that is currently connecting to
        String machineSid = "";
        String vmName = "";
        // With no HwCloudParam both keys stay empty. Since nameless models returned earlier, the
        // name comparison then never matches and no card is highlighted.
        HwCloudParam param = ((BaseAppCompatActivity) activity).getHwCloudParam();
        if (param != null) {
            machineSid = param.machineSid;
            vmName = param.vmName;
        }
        // A non-empty machineSid takes priority and matches by sid. Only without it is the card
        // matched by name against vmName; for example, an empty sid and a vmName of "A" highlight
        // the card named "A".
        if (!TextUtils.isEmpty(machineSid)) {
            if (model.getSid().equals(machineSid)) {
                myViewHolder.tagImage.setVisibility(View.VISIBLE);
                myViewHolder.contentLayout.setBackground(activity.getDrawable(R.drawable.bg_my_desk_selected));
            } else {
                myViewHolder.tagImage.setVisibility(View.GONE);
                myViewHolder.contentLayout.setBackground(activity.getDrawable(R.drawable.bg_my_desk_normal));
            }
        } else if (model.getName().equals(vmName)) {
            myViewHolder.tagImage.setVisibility(View.VISIBLE);
            myViewHolder.contentLayout.setBackground(activity.getDrawable(R.drawable.bg_my_desk_selected));
        } else {
            myViewHolder.tagImage.setVisibility(View.GONE);
            myViewHolder.contentLayout.setBackground(activity.getDrawable(R.drawable.bg_my_desk_normal));
        }
        myViewHolder.contentLayout.setAlpha(ALPHA_DESK_CONTENT);

        // Captures this bind's position. The listener is replaced on every rebind, so it follows
        // the position the holder was last bound to.
        myViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record position
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        // Builds a confirm dialog: the positive button sends a normal shutdown, the neutral button
        // a forced one, and the negative button gets no listener.
        myViewHolder.shutDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MyDeskAdapter", "Begin shutdown vm: " + model.getName());
                CustomAlertDialog.DefaultDialog shutDownDialog = new CustomAlertDialog.DefaultDialog(activity);
                shutDownDialog.setTitle(activity.getString(R.string.confirm_shutdown));
                shutDownDialog.setMessage(activity.getString(R.string.tips_msg_shutdown));

                shutDownDialog.setPositiveButton(activity.getString(R.string.hdp_commons_shutdown),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View positiveDialogView) {
                                shutDownVm(MyDeskAdapter.this, model, false);
                            }
                        });
                shutDownDialog.setNeutralButton(activity.getString(R.string.hdp_commons_force_shutdown),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shutDownVm(MyDeskAdapter.this, model, true);
                            }
                        });
                shutDownDialog.setNegativeButton(activity.getString(R.string.hdp_commons_cancel), null);

                CustomAlertDialog dialog = shutDownDialog.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        // Same dialog pattern as shutdown, with the restart and forced-restart buttons routed to
        // rebootVm.
        myViewHolder.rebootImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MyDeskAdapter", "Begin restart vm: " + model.getName());
                CustomAlertDialog.DefaultDialog rebootDialog = new CustomAlertDialog.DefaultDialog(activity);
                rebootDialog.setTitle(activity.getString(R.string.confirm_reboot));
                rebootDialog.setMessage(activity.getString(R.string.tips_msg_reboot));

                rebootDialog.setPositiveButton(activity.getString(R.string.hdp_commons_restart),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View positiveDialogView) {
                                rebootVm(MyDeskAdapter.this, model, false);
                            }
                        });
                rebootDialog.setNeutralButton(activity.getString(R.string.hdp_commons_force_restart),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rebootVm(MyDeskAdapter.this, model, true);
                            }
                        });
                rebootDialog.setNegativeButton(activity.getString(R.string.hdp_commons_cancel), null);

                CustomAlertDialog dialog = rebootDialog.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        // Tapping the icon of a card that is not tagged as current passes its sid to
        // onServerUrlSet and then calls onClipboardReady. The tagged card ignores the tap.
        myViewHolder.deskIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAppCompatActivity baseActivity = (BaseAppCompatActivity)activity;
                if (baseActivity != null && model.getName() != null && myViewHolder.tagImage.getVisibility() == View.GONE){
                    baseActivity.onServerUrlSet(model.getSid());
                    baseActivity.onClipboardReady();
                }
            }
        });

        // Defaults apply when the model has no OS type or state. A value that is present is
        // upper-cased so the checks below ignore case.
        String mode = "Windows";
        String status = "UNREGISTER";
        if (!TextUtils.isEmpty(model.getOsType())) {
            mode = model.getOsType().toUpperCase();
        }
        if (!TextUtils.isEmpty(model.getState())) {
            status = model.getState().toUpperCase();
        }
        // Only REGISTERED, CONNECTED and DISCONNECTED get the good icon; any other state,
        // including the UNREGISTER default, gets the close icon. The OS is matched by substring in
        // the order UOS, KYLIN, WINDOWS, LINUX, and a type matching none of them leaves the icon
        // as it was.
        if (status.equals("REGISTERED") || status.equals("CONNECTED") || status.equals("DISCONNECTED")) {
            if (mode.contains("UOS")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_uos_good);
            } else if (mode.contains("KYLIN")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_kylin_good);
            } else if (mode.contains("WINDOWS")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_win_good);
            } else if (mode.contains("LINUX")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_linux_good);
            }
        } else {
            if (mode.contains("UOS")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_uos_close);
            } else if (mode.contains("KYLIN")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_kylin_close);
            } else if (mode.contains("WINDOWS")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_win_close);
            } else if (mode.contains("LINUX")) {
                myViewHolder.deskIcon.setImageResource(R.drawable.desktop_linux_close);
            }
        }

        myViewHolder.deskNameText.setText(model.getName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent);
    }

    /**
     * Holds the card's views, looked up once by id so that binding does not search the view tree
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        RelativeLayout contentLayout;
        ImageView tagImage;
        ImageView rebootImage;
        ImageView shutDownImage;
        ImageView deskIcon;
        TextView deskNameText;

        public MyViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rl_root);
            contentLayout = itemView.findViewById(R.id.rl_content);
            tagImage = itemView.findViewById(R.id.iv_tag);
            rebootImage = itemView.findViewById(R.id.iv_reboot);
            shutDownImage = itemView.findViewById(R.id.iv_shut_down);
            deskIcon = itemView.findViewById(R.id.iv_desk_icon);
            deskNameText = itemView.findViewById(R.id.tv_desk_name);
        }
    }

    /**
     * Builds the request from the token decrypted out of the UpdateVmList singleton, the model's
     * sid and the force flag, then sends it to the activity's server URL. A JSONException while
     * building is logged and nothing is sent. Calling getInstance here also sets the singleton's
     * appContext to this activity.
     */
    static void shutDownVm(MyDeskAdapter adapter, final VmModel model, boolean isForceStop) {
        if (model != null) {
            try {
                JSONObject vmShutDownPara = new JSONObject();
                vmShutDownPara.put("tokenId", KmcEncrypter.decrypt(UpdateVmList.getInstance(adapter.activity).getTokenId()));
                vmShutDownPara.put("sid", model.getSid());
                vmShutDownPara.put("isForceStop", isForceStop);
                WIInterface.shutDownVm(((BaseAppCompatActivity) adapter.activity).getServerUrl(), vmShutDownPara.toString());
            } catch (JSONException e) {
                Log.w("MyDeskAdapter", "shutdown vm: " + model.getName() + " exception: " + e.getMessage());
            }
        }
    }

    /**
     * Mirrors shutDownVm, but sends the force flag under the isForceReboot key and calls
     * WIInterface.rebootVm.
     */
    static void rebootVm(MyDeskAdapter adapter, final VmModel model, boolean isForceStop) {
        if (model != null) {
            try {
                JSONObject vmRebootPara = new JSONObject();
                vmRebootPara.put("tokenId", KmcEncrypter.decrypt(UpdateVmList.getInstance(adapter.activity).getTokenId()));
                vmRebootPara.put("sid", model.getSid());
                vmRebootPara.put("isForceReboot", isForceStop);
                WIInterface.rebootVm(((BaseAppCompatActivity) adapter.activity).getServerUrl(), vmRebootPara.toString());
            } catch (JSONException e) {
                Log.w("MyDeskAdapter", "Reboot vm: " + model.getName() + " exception: " + e.getMessage());
            }
        }
    }
}
