/*
 * Downloads scoring configurations from the server, stores them in the local database through
 * QuestionDConfig and reports the result through the same OnUpdateAuditListListener type used for
 * the open-audit list. Connectivity is checked first. A null reply, a failed store or an exception
 * is reported as false.
 */
package uk.co.torderex.Dao;

import android.app.Activity;
import android.content.Context;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class DownloadQuestionConfigs {

    private Context context;
    private Activity activity;
    private OnUpdateAuditListListener onUpdateAuditListListener;

    /**
     * These are refreshed on each call, and configUrl holds the last request URL.
     */
    private String baseUrl, userId, configUrl;
    JSONObject jsonAuth = null;

    public DownloadQuestionConfigs(Context context_) {
        this.context = context_;
    }

    public DownloadQuestionConfigs(Context context_, Activity activity) {
        this.context = context_;
        this.activity = activity;
    }

    /**
     * Once the request is sent, every later branch calls the listener; with no connectivity, only
     * a dialogue appears.
     */
    public void getQuestionConfigs(OnUpdateAuditListListener onUpdateAuditListListener_) {
        try {
            onUpdateAuditListListener = onUpdateAuditListListener_;
            MyClass myClass = new MyClass();
            baseUrl = myClass.getBaseUrlWithHTTP(context);
            userId = myClass.getUserId(context);
            if (!ConnectivityDetector.isConnectingToInternet(context))
                DialogueManager.showDialogue(context, "Internet connection is not available.");
            else {
                // No page or user_id parameters are sent here, only token and uid.
                configUrl = baseUrl + "api/data.php?1t&t=audit&q=get_scoring_configs&token=" + MyClass.getToken(context) + "&uid=" + userId;

                jsonAuth = JSONParser.getJSONFromUrl(configUrl, null);
                try {
                    if (jsonAuth != null) {
                        QuestionDConfig questionDConfig = new QuestionDConfig();
                        // setQuestionConfig returns false instead of throwing when parsing or a
                        // database write fails, so that case reaches the else branch.
                        boolean isSuccess = questionDConfig.setQuestionConfig(jsonAuth, context);

                        if (isSuccess)
                            onUpdateAuditListListener.onUpdateAuditList(isSuccess);
                        else
                            onUpdateAuditListListener.onUpdateAuditList(false);

                    } else
                        onUpdateAuditListListener.onUpdateAuditList(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    onUpdateAuditListListener.onUpdateAuditList(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
