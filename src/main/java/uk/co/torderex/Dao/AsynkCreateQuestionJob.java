/*
 * Asks the server to create a job tied to one question at one location of an audit, then reports
 * the outcome to a listener. The constructor reads the base URL and user id through MyClass.
 * onPreExecute checks connectivity and builds the request URL. doInBackground fetches JSON into
 * the shared jsonAuth field through JSONParser, passing the supplied name-value pairs.
 * onPostExecute reads that field on the main thread and calls the listener with a success flag and
 * the trimmed response text.
 */
package uk.co.torderex.Dao;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class AsynkCreateQuestionJob extends AsyncTask<String, String, String> {

    private Context context;
    JSONObject jsonAuth = null;
    private OnCreateJobListener onCreateJobListener;
    private String auditId, locationId, questionId, baseUrl, auditUrl, userId;
    private ArrayList<NameValuePair> nvps;

    public AsynkCreateQuestionJob(Context context, String auditId, String locationId, String questionId, ArrayList<NameValuePair> nvps,
                                  OnCreateJobListener onCreateJobListener) {
        this.context = context;
        this.auditId = auditId;
        this.locationId = locationId;
        this.questionId = questionId;
        this.nvps = nvps;
        this.onCreateJobListener = onCreateJobListener;
        final MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrlWithHTTP(context);
        userId = myClass.getUserId(context);
    }

    @Override
    protected void onPreExecute() {
        try {

            // When offline, a toast is shown and the method returns before auditUrl is built, so
            // auditUrl stays null. The task is not cancelled here.
            if (!ConnectivityDetector.isConnectingToInternet(context)) {
                DialogueManager.showDialogue(context, AppStackFields.INTERNET_CONNECTIVITY);
                return;
            }

            // The ids, token and user id are concatenated into the query as given, with no URL
            // encoding applied here.
            auditUrl = baseUrl + "api/data.php?1t&t=audit&q=create_complete_related_job&aid=" + auditId
                    + "&lid=" + locationId + "&qid=" + questionId + "&token="
                    + MyClass.getToken(context) + "&uid=" + userId;

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... param) {
        try {
            jsonAuth = JSONParser.getJSONFromUrl(auditUrl, nvps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            Log.e("jsonAuth For Job", jsonAuth + " >>");
            if(jsonAuth !=null){
                String response, error;
                try {
                    response = jsonAuth.getString("response");
                    error = jsonAuth.getString("error");

                    // Success needs a response other than the text false and an error field that
                    // reads as the text null. For example, response " 57 " with error null gives
                    // the listener (true, "57").
                    if (!response.trim().equals("false") && error.trim().equals("null")) {
                        onCreateJobListener.onCreateJobListener(true, response.trim());
                    }else{
                        onCreateJobListener.onCreateJobListener(false, "");
                    }
                } catch (Exception e) {
                    // A missing response or error key makes getString throw, and that is reported
                    // as failure with an empty string.
                    e.printStackTrace();
                    onCreateJobListener.onCreateJobListener(false, "");
                }
            }else{
                // No JSON came back, for example because the fetch threw, so failure is reported.
                onCreateJobListener.onCreateJobListener(false, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
