/*
 * Downloads the user's privilege map once and stores it as key/value rows in user_privileges. A
 * "Download" flag in the "elog_db" shared preferences guards the download. When the flag is "0" or
 * absent, the task posts the user id to the privileges endpoint, clears the table, inserts each
 * key and value of "response", and sets the flag to "1" so later runs skip the network. A progress
 * dialog is shown meanwhile, and no result or callback is delivered.
 */
package uk.co.torderex.tsheet.Dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.GlobalData.JSONParser;

public class AsynkGetUserPrivileges extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog;
    private String baseUrl;
    private String userId;
    private String tokan;
    private Activity activity;
    private Context context;
    /**
     * Set only when a reply arrives, so the finally block closes a handle only if this run opened
     * one.
     */
    private SQLiteDatabase db;
    private SharedPreferences sp;
    public AsynkGetUserPrivileges(Context appContext, Activity activity) {
        this.activity = activity;
        this.context = appContext;
        MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrl(appContext);
        userId = myClass.getUserId(appContext);
        tokan = MyClass.getToken(appContext);
        sp = context.getSharedPreferences("elog_db", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        try {
            progressDialog = ProgressDialog.show(this.context, "", "Please wait...", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPreExecute();
    }


    private JSONObject jsonAuth = null;

    @Override
    protected String doInBackground(String... params) {
        try {
            // A stored value of "1" means the privileges are already cached locally.
            if (sp.getString("Download", "0").trim().equals("0")) {
                String url = baseUrl + "/api/data.php?s=api&t=user&q=privileges&" +
                        "token=" + tokan + "&uid=" + userId;
                ArrayList<NameValuePair> postMenu = new ArrayList<NameValuePair>();
                postMenu.add(new BasicNameValuePair("id", userId));
                jsonAuth = JSONParser.getJSONFromUrl(url, postMenu);

                // A null reply leaves both the table and the flag unchanged, so the next run tries
                // again.
                if (jsonAuth != null) {

                    db = OpenHelper.getDataHelper(context);
                    try {
                        // A failed delete is ignored and the inserts still proceed.
                        db.delete("user_privileges", null, null);
                    } catch (Exception e) {
                    }
                    // Throws if the reply has no "response". The table has already been cleared by
                    // then, and the flag stays "0".
                    JSONObject objResponse = jsonAuth.getJSONObject("response");
                    Iterator<?> iterator = objResponse.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String keyValue = objResponse.getString(key);
                        Log.e("key : " + key, "keyValue : " + keyValue);
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("ky", key);
                            cv.put("val", keyValue);
                            // A failed insert skips only that key. The loop continues with the
                            // rest.
                            db.insert("user_privileges", null, cv);
                        } catch (Exception et) {
                            et.printStackTrace();
                        }
                    }
                    // Written only after every key was processed. commit writes synchronously on
                    // this background thread.
                    SharedPreferences.Editor et = sp.edit();
                    et.putString("Download", "1");
                    et.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
