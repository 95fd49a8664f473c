/*
 * Marks an audit complete on the server after running the UploadAuditDataClass steps for it, then
 * reports success to a listener. The constructor captures the base URL and user id, and
 * onPreExecute builds the force-complete URL. doInBackground runs the uploads and the request on
 * the worker thread and stores the reply in jsonAuth. onPostExecute reads that reply on the main
 * thread.
 */
package uk.co.torderex.Dao;

import android.content.Context;
import android.os.AsyncTask;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class AsynkForceCompleteAudit extends AsyncTask<String, String, String> {

    private Context context;
    JSONObject jsonAuth = null;
    private String auditId, baseUrl, auditUrl, userId;
    private OnUpdateAuditListListener onUpdateAuditListListener;

    public AsynkForceCompleteAudit(Context context, String auditId,  OnUpdateAuditListListener onUpdateAuditListListener ) {
        this.context = context;
        this.auditId = auditId;
        this.onUpdateAuditListListener = onUpdateAuditListListener;
        final MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrlWithHTTP(context);
        userId = myClass.getUserId(context);
    }

    @Override
    protected void onPreExecute() {
        try {

            // When offline, a toast is shown and the method returns before auditUrl is assigned.
            if (!ConnectivityDetector.isConnectingToInternet(context)) {
                DialogueManager.showDialogue(context, AppStackFields.INTERNET_CONNECTIVITY);
                return;
            }

            auditUrl = baseUrl + "api/data.php?1t&t=audit&q=force_complete&id=" + auditId + "&token="
                    + MyClass.getToken(context) + "&uid=" + userId;

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... param) {
        // Pending local audit data is uploaded first; the force-complete request is sent even if that fails
        try {
            // The three calls run in this order with the same audit id. If one throws, the later
            // ones are skipped, but the request below is still sent.
            UploadAuditDataClass  auditDataClass = new UploadAuditDataClass(context);
            auditDataClass.UpdateCompleteQuestion(auditId);
            auditDataClass.UpdateRecommendation(auditId);
            auditDataClass.UploadAuditJob(auditId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonAuth = JSONParser.getJSONFromUrl(auditUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if(jsonAuth !=null){
                String response, error;
                // Stays false if reading either key throws, so a malformed reply reports failure.
                boolean success = false;
                try {
                    response = jsonAuth.getString("response");
                    error = jsonAuth.getString("error");

                    // This check is stricter than the one in the job-creation task. The response
                    // must be exactly true after trimming and the error must read as null, so a
                    // response of 1 gives false.
                    success = response.trim().equals("true") && error.trim().equals("null");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onUpdateAuditListListener.onUpdateAuditList(success);
            }else{
                onUpdateAuditListListener.onUpdateAuditList(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
