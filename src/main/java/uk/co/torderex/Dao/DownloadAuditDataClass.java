/*
 * Fetches the user's open audits from the server, stores them through AuditsDOpenList and reports
 * the outcome to an OnUpdateAuditListListener. GetAuditOpenList builds the request URL from values
 * read through MyClass, parses the JSON reply and compares the requested page size with the
 * server's total_rows. When the page was too small, it calls itself with total_rows so that one
 * page holds every row before anything is stored.
 */
package uk.co.torderex.Dao;

import android.app.Activity;
import android.content.Context;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class DownloadAuditDataClass{

    private Context context;
    private Activity activity;
    private OnUpdateAuditListListener onUpdateAuditListListener;

    /**
     * These are refilled on each call of GetAuditOpenList, and auditUrl keeps the last request
     * URL.
     */
    private String baseUrl, userId, auditUrl;
    private int pageCount;
    JSONObject jsonAuth = null;

    public DownloadAuditDataClass(Context context_) {
        this.context = context_;
    }

    public DownloadAuditDataClass(Context context_, Activity activity) {
        this.context = context_;
        this.activity = activity;
    }

    /**
     * Without connectivity, only a dialogue is shown and the listener is not called; failures
     * after the request is sent are reported as false.
     */
    public void GetAuditOpenList(int rowcount, OnUpdateAuditListListener onUpdateAuditListListener_) {
        try {
            onUpdateAuditListListener = onUpdateAuditListListener_;
            pageCount = rowcount;
            MyClass myClass = new MyClass();
            baseUrl = myClass.getBaseUrlWithHTTP(context);
            userId = myClass.getUserId(context);
            if (!ConnectivityDetector.isConnectingToInternet(context))
                DialogueManager.showDialogue(context, "Internet connection is not available.");
            else {
                // Only page 1 is requested, with rpp equal to the current rowcount.
                auditUrl = baseUrl + "api/data.php?1t&t=audit&q=open&user_id=" + userId + "&page=1&rpp=" + rowcount + "&token=" + MyClass.getToken(context) + "&uid=" + userId;

                jsonAuth = JSONParser.getJSONFromUrl(auditUrl, null);
                try {
                    if (jsonAuth != null) {
                        JSONObject responseJsonObj = jsonAuth.getJSONObject("response");
                        int total_rows = Integer.parseInt(responseJsonObj.getString("total_rows"));

                        // Example: rowcount 20 with total_rows 35 requests again with rpp=35, and
                        // that call stores the reply because 35 >= 35.
                        if (rowcount >= total_rows){
                            AuditsDOpenList auditsDOpenList = new AuditsDOpenList();
                            boolean isUpdateSuccess = auditsDOpenList.setAuditOpenList(jsonAuth, rowcount, context);

                            if (isUpdateSuccess)
                                onUpdateAuditListListener.onUpdateAuditList(isUpdateSuccess);
                            else
                                onUpdateAuditListListener.onUpdateAuditList(false);

                        } else {
                            // Fetch again with a page size covering all rows
                            GetAuditOpenList(total_rows, onUpdateAuditListListener);
                        }
                    } else
                        onUpdateAuditListListener.onUpdateAuditList(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    onUpdateAuditListListener.onUpdateAuditList(false);
                }
            }
        } catch (Exception e) {
            // Exceptions thrown before the inner try, such as while building the URL, are only
            // printed and reach no listener.
            e.printStackTrace();
        }
    }
}
