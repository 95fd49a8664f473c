/*
 * Downloads the list of missed-patrol reasons from the server's globals endpoint and replaces the
 * local Patrol_missed_reason table with it. The constructor reads the base URL, user id and token
 * once. downloadPatrolMissedReason builds the request URL, parses the JSON reply, clears the table
 * and inserts one row per value of the "response" object. It returns true whenever a JSON object
 * came back, including a reply with no "response" or an empty one; in those cases the table is
 * left untouched.
 */
package uk.co.torderex.patrol_reason.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.Iterator;

import org.json.JSONObject;

import uk.co.torderex.GlobalData.JSONParser;

public class DownloadReason {
    private String baseUrl, userId, tokan;
    private Context context;
    /**
     * Holds the last parsed reply between calls.
     */
    JSONObject jsonAuth = null;

    public DownloadReason(Context context1) {
        this.context = context1;
        MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrl(context1);
        userId = myClass.getUserId(context1);
        tokan = MyClass.getToken(context1);
    }

    public boolean downloadPatrolMissedReason() {
        boolean isDownload = false;
        try {
            String url = baseUrl + "/api/data.php?s=api&t=input&q=globals&token=" + tokan + "&uid=" + userId + "&key=wom_a/missed_patrol_reasons";
            jsonAuth = JSONParser.getJSONFromUrl(url, null);
            try {
                if (jsonAuth != null) {
                    if (jsonAuth.has("response")) {
                        JSONObject arrResponse = jsonAuth.getJSONObject("response");
                        // Old rows are deleted only when the reply has at least one reason, so an
                        // empty reply keeps the current list.
                        if (arrResponse != null && arrResponse.length() > 0) {
                            SQLiteDatabase db = OpenHelper.getDataHelper(context);
                            db.delete("Patrol_missed_reason", null, null);
                            Iterator<String> it = arrResponse.keys();
                            while (it.hasNext()) {
                                ContentValues cv = new ContentValues();
                                // Keys are discarded and only the trimmed values are stored. Row
                                // order follows the JSONObject key iteration.
                                cv.put("missed_reason", arrResponse.getString(it.next()).trim());
                                db.insert("Patrol_missed_reason", null, cv);

                            }
                        }
                    }
                    isDownload = true;
                } else {
                    isDownload = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse or database failure partway through can leave the table cleared or
                // partly filled while the method reports false.
                isDownload = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDownload;
    }
}
