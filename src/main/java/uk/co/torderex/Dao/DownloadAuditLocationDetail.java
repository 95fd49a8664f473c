/*
 * Downloads audit location data from the server and hands the whole JSON reply, together with an
 * audit id, to AuditsDLocationDetail for storage. It then reports the boolean outcome to an
 * OnUpdateAuditLocationDetailListener. The steps match the open-audit download: read the base URL
 * and user id through MyClass, check connectivity, fetch, store and call back.
 */
package uk.co.torderex.Dao;

import android.app.Activity;
import android.content.Context;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class DownloadAuditLocationDetail {

    private Context context;
    private Activity activity;
    private OnUpdateAuditLocationDetailListener auditLocationDetailListener;

    /**
     * These are overwritten on every call, and jsonAuth keeps the last parsed reply.
     */
    private String baseUrl, userId, auditUrl;
    JSONObject jsonAuth = null;

     public DownloadAuditLocationDetail(Context context_) {
        this.context = context_;
    }

    public DownloadAuditLocationDetail(Context context_, Activity activity) {
        this.context = context_;
        this.activity = activity;
    }

    /**
     * With no connectivity, a dialogue is shown and the listener is not called.
     */
    public void GetAuditLocationDetail(String auditId, OnUpdateAuditLocationDetailListener auditLocationDetailListener_) {
        try {
            auditLocationDetailListener = auditLocationDetailListener_;
            MyClass myClass = new MyClass();
            baseUrl = myClass.getBaseUrlWithHTTP(context);
            userId = myClass.getUserId(context);
            if (!ConnectivityDetector.isConnectingToInternet(context))
                DialogueManager.showDialogue(context, "Internet connection is not available.");
            else {
                // The request carries no audit id; auditId only reaches setAuditLocationList along
                // with the full reply.
                auditUrl = baseUrl + "api/data.php?1t&t=audit&q=data&user_id=" + userId + "&rpp=-1&token=" + MyClass.getToken(context) + "&uid=" + userId;

                jsonAuth = JSONParser.getJSONFromUrl(auditUrl, null);
                try {
                    // A null reply is reported as false, the same as an exception while storing.
                    if (jsonAuth != null) {
                        AuditsDLocationDetail auditsDLocationDetail = new AuditsDLocationDetail();
                        boolean isUpdateSuccess = auditsDLocationDetail.setAuditLocationList(jsonAuth, context, auditId);

                        if (isUpdateSuccess)
                            auditLocationDetailListener.onUpdateAuditLocationDetail(isUpdateSuccess);
                        else
                            auditLocationDetailListener.onUpdateAuditLocationDetail(false);
                    } else
                        auditLocationDetailListener.onUpdateAuditLocationDetail(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    auditLocationDetailListener.onUpdateAuditLocationDetail(false);
                }
            }
        } catch (Exception e) {
            // Exceptions raised before the inner try are printed without calling the listener.
            e.printStackTrace();
        }
    }
}
