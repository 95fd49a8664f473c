/*
 * Sends each locally recorded missed patrol to the put-info endpoint as form fields and reads the
 * XML reply. A reply containing "Success" removes the row through MyClass.removeMissedPatrol. A
 * reply containing "Error" writes an error-log entry through UploadDataClass. Rows use column 0 as
 * the job id, column 1 as the reason and column 2 as the timestamp. The method returns true once
 * the loop finishes without an exception, whatever each row's outcome was.
 */
package uk.co.torderex.patrol_reason.Dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;
import com.torderex.common.XMLfunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.torderex.UploadDataClass;

public class UploadReason {

    private String url, tokan, userId;
    private Context context;

    public UploadReason(Context genContext) {
        this.context = genContext;
        MyClass myClass = new MyClass();
        // The trailing "?" is part of the stored URL that XMLfunctions.getXML posts to.
        url = (myClass.getBaseUrl(genContext) + "/app-api/put-info.php?");
        userId = myClass.getUserId(genContext);
        tokan = MyClass.getToken(genContext);
    }

    public boolean uploadPatrolReason() {
        boolean isPass = false;
        try {
            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            new XMLfunctions(context);

            // The rows are read one at a time and each row gets its own request.
            Cursor cursor = db.rawQuery("SELECT * FROM Job_patrol_missed", null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("token", tokan));
                        nameValuePairs.add(new BasicNameValuePair("uid", userId));
                        nameValuePairs.add(new BasicNameValuePair("UpdateType", "patrol_missed"));
                        nameValuePairs.add(new BasicNameValuePair("tstamp", cursor.getString(2)));
                        nameValuePairs.add(new BasicNameValuePair("qd", "Missed"));
                        nameValuePairs.add(new BasicNameValuePair("missed_reason", cursor.getString(1)));
                        nameValuePairs.add(new BasicNameValuePair("jid", cursor.getString(0)));
                        String xml = XMLfunctions.getXML(nameValuePairs, url);
                        Log.e("xml", ">> " + xml);
                        // A null reply skips this row, so it stays in the table and is sent again
                        // on the next run.
                        if (xml != null) {
                            Document doc = XMLfunctions.XMLfromString(xml);
                            NodeList nodes = doc.getElementsByTagName("Response");
                            int len = nodes.getLength();
                            nodes = doc.getElementsByTagName("Responses");
                            for (int j = 0; j < len; j++) {
                                Element e = (Element) nodes.item(j);
                                String str = XMLfunctions.getValue(e, "Response");

                                // "Success" is checked before "Error". A response with neither
                                // word leaves the row in place and logs nothing.
                                if (str.contains("Success")) {
                                    boolean isRemove = MyClass.removeMissedPatrol(context, cursor.getString(0));
                                    Log.e("Patrol removed", "" + cursor.getString(0) + " - removed - " + isRemove);
                                } else if (str.contains("Error")) {
                                    // The log entry repeats the fields that were sent and adds the
                                    // server's message under "error". point_id, order_ and
                                    // schedule_id are sent as empty strings.
                                    final HashMap<String, String> data = new HashMap<>();
                                    data.put("jid", cursor.getString(0));
                                    data.put("error", str);
                                    data.put("uid", userId);
                                    data.put("qd", "Missed");
                                    data.put("UpdateType", "patrol_missed");
                                    data.put("tstamp", cursor.getString(2));
                                    data.put("point_id", "");
                                    data.put("order_", "");
                                    data.put("schedule_id", "");
                                    UploadDataClass uploadDataClass = new UploadDataClass(context);
                                    uploadDataClass.addErrorLog(context, data);
                                }
                            }

                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }


            // Set only after the whole loop, so one exception on any row makes the whole call
            // report false.
            isPass = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPass;
    }
}
