/*
 * Fetches the application list for the activity's server and user, then fetches icons for that
 * list and attaches a bitmap to each application entry. If the server answers with one of two
 * token-rejection codes, the token is refreshed and the list is requested once more; a failed
 * refresh finishes the activity. Results are stored in the activity's appList field. Progress is
 * announced to the UI thread through LocalWIActivity.m_uiHandler: what 5 when the list is ready, 7
 * for each favorite, 16 when there are no favorites, and 6 once icons are set.
 */
package com.huawei.ahdp.wi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

import java.util.Iterator;
import java.util.List;

class AppListLoader implements Runnable {
    /**
     * Supplies the server URL, user name and context, and receives the loaded list; its fields are
     * read and written from whichever thread runs this task.
     */
    final LocalWIActivity activity;

    AppListLoader(LocalWIActivity activity) {
        this.activity = activity;
    }

    public void run() {
        final GetAppIconRsp icons;
        GetVMListRsp rsp = WIInterface.getAppList(this.activity.ServerUrl, this.activity.context);
        if(rsp != null) {
            String mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
            // Token rejected by the server: refresh it and request the list again
            if(rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                boolean data = this.activity.reGetToken(this.activity.ServerUrl, this.activity.UserNameInput, mToken, this.activity.context, ClientConfig.requestMode);
                if(!data) {
                    this.activity.finish();
                    return;
                }

                rsp = WIInterface.getAppList(this.activity.ServerUrl, this.activity.context);
            }

            if(rsp != null && rsp.getResultCode() == 0) {
                List appInfos = rsp.getAppInfos();
                this.activity.appList = appInfos;
                // A successful response with no app infos ends the task here, so no UI message is
                // posted and no icon request is made.
                if(this.activity.appList == null) {
                    return;
                }

                // UiHandler answers what 5 by passing appList to fragment3.setAllApp.
                Message msgAvt = new Message();
                msgAvt.what = 5;
                if(LocalWIActivity.m_uiHandler != null) {
                    LocalWIActivity.m_uiHandler.sendMessage(msgAvt);
                }
            }

            // Icons are requested for whatever appList holds at this point, whatever result code
            // the list request returned.
            icons = WIInterface.getAppIcon(this.activity.ServerUrl, this.activity.appList,
                    this.activity.context);
            if(icons != null && icons.getIconInfos() != null) {
                String base64Icon = null;
                Iterator tmpIndex = icons.getIconInfos().iterator();
                // Stays 1 unless the second pass meets an entry whose favorite flag is 1; a value
                // of 1 afterwards triggers what 16, the no-info message.
                int no_has_appName = 1;

                // The outer loop body runs once, ending at the break after the messages are sent.
                while(true) {
                    while(tmpIndex.hasNext()) {
                        Object msg = tmpIndex.next();
                        IconInfoModel iterator = (IconInfoModel) msg;
                        base64Icon = iterator.getIcon();
                        String appId = iterator.getAppId();
                        int index = 0;
                        Iterator appIterator = this.activity.appList.iterator();

                        while(appIterator.hasNext()) {
                            AppModel appModel = (AppModel) appIterator.next();
                            if(appModel.getAppId().equals(appId)) {
                                // index advances with the iterator, so get(index) is the same
                                // entry as appModel. Type 1 entries, or a missing icon string, get
                                // the built-in desktop drawable; other entries get the decoded
                                // base64 icon.
                                if(1 == ((AppModel) this.activity.appList.get(index)).getAppType() || base64Icon == null) {
                                    Bitmap indexbp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.tab_desktop);
                                    appModel.setIcon(indexbp);
                                } else {
                                    Bitmap iconBitmap = LibHDP.StringToBitMap(base64Icon);
                                    appModel.setIcon(iconBitmap);
                                }
                            }

                            ++index;
                        }
                    }

                    // The second pass sets the desktop drawable on every type 1 entry, including
                    // entries that had no icon info. It also posts what 7 with arg1 set to the
                    // list position of each favorite; for example, favorites at positions 0 and 3
                    // produce two messages, with arg1 0 and 3.
                    tmpIndex = this.activity.appList.iterator();

                    int position;
                    for(position = 0; tmpIndex.hasNext(); ++position) {
                        AppModel model = (AppModel) tmpIndex.next();
                        if(model.getAppType() == 1) {
                            Bitmap desktopIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.tab_desktop);
                            ((AppModel) this.activity.appList.get(position)).setIcon(desktopIcon);
                        }

                        if(this.activity.appList.get(position) != null &&
                                ((AppModel) this.activity.appList.get(position)).getFavoriteFlag() == 1) {
                            Message favoriteMsg = new Message();
                            favoriteMsg.what = 7;
                            favoriteMsg.arg1 = position;
                            favoriteMsg.arg2 = position;
                            if(LocalWIActivity.m_uiHandler != null) {
                                LocalWIActivity.m_uiHandler.sendMessage(favoriteMsg);
                            }

                            no_has_appName = 0;
                        }
                    }

                    if(no_has_appName == 1) {
                        Message noInfoMsg = new Message();
                        noInfoMsg.what = 16;
                        if(LocalWIActivity.m_uiHandler != null) {
                            LocalWIActivity.m_uiHandler.sendMessage(noInfoMsg);
                        }
                    }

                    // Sent after the favorite messages, so it is queued behind them; UiHandler
                    // then passes appList to fragment3.setAllAppIcon.
                    Message iconMsg = new Message();
                    iconMsg.what = 6;
                    if(LocalWIActivity.m_uiHandler != null) {
                        LocalWIActivity.m_uiHandler.sendMessage(iconMsg);
                    }
                    break;
                }
            }
        }

    }
}
