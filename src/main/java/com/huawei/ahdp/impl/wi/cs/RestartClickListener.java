/*
 * Builds and shows the restart dialog when a tile's restart icon is tapped. The dialog has three
 * rows of icon and button, sized from the fragment's screenWidth and the device language, and the
 * force restart and force shutdown rows are hidden unless allowForce is set. Each button sends its
 * request to the fragment's listener for the model at the fragment's currentPage, gives this tile
 * the unusable background, restarts the fragment's idle timer and dismisses the dialog. The shown
 * dialog and the computed sizes are kept on the fragment, and the button handlers read them at
 * click time.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.ahdp.R;

import java.util.Locale;

// 定制个性化的重启消息窗口
class RestartClickListener implements View.OnClickListener {
    /**
     * layout is the tile that gets the unusable background after a request; allowForce decides
     * whether the force rows are shown.
     */
    final DesktopFragment fragment;
    final boolean allowForce;
    final RelativeLayout layout;

    RestartClickListener(final DesktopFragment fragment, final boolean allowForce, RelativeLayout layout) {
        this.fragment = fragment;
        this.allowForce = allowForce;
        this.layout = layout;
    }
    @Override
    public void onClick(final View v) {
        LayoutInflater factory = LayoutInflater.from(fragment.getActivity());
        View view = factory.inflate(R.layout.dialog_restart, null);

        // Set buttons, icons for restart AlertDialog
        ImageView icon_restart = (ImageView) view.findViewById(R.id.icon_restart);
        Button restart = (Button) view.findViewById(R.id.restart);
        ImageView icon_forcerestart = (ImageView) view.findViewById(R.id.icon_forcerestart);
        Button forcerestart = (Button) view.findViewById(R.id.force_restart);
        ImageView icon_forceshutdown = (ImageView) view.findViewById(R.id.icon_forceshutdown);
        Button forceshutdown = (Button) view.findViewById(R.id.force_shutdown);
        
        // Only English, Chinese, French, German, Portuguese and Spanish set the sizes. Any other
        // language keeps the values from the previous click, which are 0 on the first one. For
        // English on a 1080 px screen the icon is 129 px and the button 507 px.
        String lang = Locale.getDefault().getLanguage();
        if ("en".equals(lang)) {
            fragment.iconSize = (int)(fragment.screenWidth * 0.12f);
            fragment.buttonWidth = (int)(fragment.screenWidth * 0.47f);
        }
        else if ("zh".equals(lang)) {
            fragment.iconSize = (int)(fragment.screenWidth * 0.12f);
            fragment.buttonWidth = (int)(fragment.screenWidth * 0.38f);
        }
        else if ("fr".equals(lang)) {
            fragment.iconSize = (int)(fragment.screenWidth * 0.12f);
            fragment.buttonWidth = (int)(fragment.screenWidth * 0.6f);
        }
        else if ("de".equals(lang)) {
            fragment.iconSize = (int)(fragment.screenWidth * 0.12f);
            fragment.buttonWidth = (int)(fragment.screenWidth * 0.38f);
        }
        else if ("pt".equals(lang) || "es".equals(lang)) {
            fragment.iconSize = (int)(fragment.screenWidth * 0.12f);
            fragment.buttonWidth = (int)(fragment.screenWidth * 0.58f);
        }

        // Forms a grid: each icon sits below the one before it in the left column, and each button
        // sits right of its row's icon and below the button before it. Every row is iconSize tall.
        icon_restart.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(fragment.iconSize,fragment.iconSize));
        RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(fragment.iconSize,fragment.iconSize);
        params.addRule(RelativeLayout.BELOW,R.id.icon_restart);
        icon_forcerestart.setLayoutParams(params);
        params = new android.widget.RelativeLayout.LayoutParams(fragment.iconSize,fragment.iconSize);
        params.addRule(RelativeLayout.BELOW,R.id.icon_forcerestart);
        icon_forceshutdown.setLayoutParams(params);
        params = new android.widget.RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.iconSize);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.icon_restart);
        restart.setLayoutParams(params);
        params = new android.widget.RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.iconSize);
        params.addRule(RelativeLayout.BELOW, R.id.restart);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forcerestart);
        forcerestart.setLayoutParams(params);
        params = new android.widget.RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.iconSize);
        params.addRule(RelativeLayout.BELOW, R.id.force_restart);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forceshutdown);
        forceshutdown.setLayoutParams(params);

        // Invisible rows keep their space, so the dialog stays three rows tall.
        if (!allowForce) {
            // Hide force restart and force shutdown options
            icon_forcerestart.setVisibility(View.INVISIBLE);
            forcerestart.setVisibility(View.INVISIBLE);
            icon_forceshutdown.setVisibility(View.INVISIBLE);
            forceshutdown.setVisibility(View.INVISIBLE);
        }

        // Plain restart passes false as the force flag. It calls the listener only when the models
        // and the listener exist, but it dismisses the dialog either way.
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button)
            {
                if (null != fragment.vmModels)
                {
                    if (null != fragment.listener) {
                        fragment.listener.onRestart2(fragment.vmModels.get(fragment.currentPage),false);
                        layout.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.computer_unusable));
                        DesktopFragment.resetIdleTimer(fragment);
                    }
                }
                fragment.restartDialog.dismiss();
            }
        });

        // Same steps as plain restart, with the force flag set to true.
        forcerestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                fragment.listener.onRestart2(fragment.vmModels.get(fragment.currentPage),true);
                layout.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.computer_unusable));
                DesktopFragment.resetIdleTimer(fragment);
                fragment.restartDialog.dismiss();
            }
        });

        // Forced shutdown goes through onForceShutdown with true. Like the restarts, it marks the
        // tile unusable right away, without waiting for any reply.
        forceshutdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button)
            {
                fragment.listener.onForceShutdown(fragment.vmModels.get(fragment.currentPage), true);
                layout.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.computer_unusable));
                DesktopFragment.resetIdleTimer(fragment);
                fragment.restartDialog.dismiss();
            }
        });

        // Assigned before any button can be tapped, since the handlers above read it only when
        // clicked.
        fragment.restartDialog = new AlertDialog.Builder(fragment.getActivity()).setView(
            view
        ).show();
        // Sized to one icon plus one button wide and three icons tall, for example 636 by 387 px
        // for English on a 1080 px screen. The window exists once show has returned.
        fragment.restartDialog.getWindow().setLayout(fragment.iconSize + fragment.buttonWidth, fragment.iconSize*3);
    }
}
