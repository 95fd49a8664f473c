/*
 * Stores audit summaries from a server response in the local Audit_Open table and reads them back
 * filtered by how far each audit has progressed. setAuditOpenList upserts each entry of
 * response.rows by id, stamping the local time as last_updated and setting IsSynced to "1".
 * getAuditOpenList runs a query supplied by the caller and keeps each row according to two flags.
 * The flags are checked against getTotalCompleteScore, which gives the whole-number percentage of
 * an audit's Audit_Location_Question rows whose scored_by is not '0'. The fields are scratch
 * holders overwritten for every row.
 */
package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.torderex.Model.AuditsVOpen;

public class AuditsDOpenList implements OnAuditsListListener {

    /**
     * Created anew on each setAuditOpenList call and used only to produce the last_updated
     * timestamp.
     */
    MyClass myClass;
    /**
     * Scratch values for one Audit_Open row while it is copied between JSON or a cursor and
     * ContentValues or the model.
     */
    String stt, id, date_created, last_updated, description, customer_name,
            sid, service_name, user_name, date_completed, instructions, is_comments_only, email_to, parent_id,
            template, is_template, frequency_repeat, frequency_interval, score, date_started, formatted_date_started,
            formatted_date_completed, IsSynced, cid;

    @Override
    public boolean setAuditOpenList(JSONObject jsonAuditObj, int pageNo, Context context) {
        // No catch exists for each row here. The first row that fails stops the loop and returns
        // false, but the rows already written stay in the table.
        boolean isGet = false;
        try {
            myClass = new MyClass();
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);

            JSONObject response = jsonAuditObj.getJSONObject("response");
            // The loop is driven by the "rows" array in the response and ignores which audits are
            // already stored locally.
            JSONArray rows = response.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject object = rows.getJSONObject(i);

                id = object.getString("id");
                description = object.getString("description");
                date_created = object.getString("date_created");
                stt = object.getString("stt");
                date_started = object.getString("date_started");
                date_completed = object.getString("date_completed");
                is_template = object.getString("is_template");
                frequency_repeat = object.getString("frequency_repeat");
                frequency_interval = object.getString("frequency_interval");
                formatted_date_started = object.getString("formatted_date_started");
                formatted_date_completed = object.getString("formatted_date_completed");
                score = object.getString("score");
                cid = object.getString("cid");
                customer_name = object.getString("customer_name");
                sid = object.getString("sid");
                service_name = object.getString("service_name");
                user_name = object.getString("user_name");
                instructions = object.getString("instructions");
                is_comments_only = object.getString("is_comments_only");
                email_to = object.getString("email_to");
                parent_id = object.getString("parent_id");
                template = object.getString("template");
                // last_updated records when this device stored the row, not a value sent by the
                // server.
                last_updated = myClass.getCurrentTimeStamp();
                IsSynced = "1";

                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("description", description);
                values.put("date_created", date_created);
                values.put("stt", stt);
                values.put("date_started", date_started);
                values.put("date_completed", date_completed);
                values.put("is_template", is_template);
                values.put("frequency_repeat", frequency_repeat);
                values.put("frequency_interval", frequency_interval);
                values.put("formatted_date_started", formatted_date_started);
                values.put("formatted_date_completed", formatted_date_completed);
                values.put("score", score);
                values.put("cid", cid);
                values.put("customer_name", customer_name);
                values.put("sid", sid);
                values.put("service_name", service_name);
                values.put("user_name", user_name);
                values.put("instructions", instructions);
                values.put("is_comments_only", is_comments_only);
                values.put("email_to", email_to);
                values.put("parent_id", parent_id);
                values.put("template", template);
                values.put("last_updated", last_updated);
                values.put("IsSynced", IsSynced);

                // This is an upsert keyed on id. An audit that is already present is overwritten
                // in full with the server values, including IsSynced "1".
                Cursor getAudit = dataHelper.rawQuery("SELECT * FROM " + "Audit_Open" + " where id= ?", new String[]{id});
                try {
                    if (getAudit.getCount() > 0) {
                        dataHelper.update("Audit_Open",
                                values, "id= ?",
                                new String[]{id});

                    } else {
                        dataHelper.insert("Audit_Open", null, values);
                    }
                } finally {
                    if (getAudit != null) {
                        getAudit.close();
                    }
                }
            }

            isGet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGet;
    }

    /**
     * The caller's SQL runs exactly as given with no bind arguments. It must return every column
     * read below, including id. The flags choose the rows: when both are true or both are false,
     * every row is kept. When only isStartAudit is true, only audits scoring 0 are kept. When only
     * isContinueAudit is true, only audits scoring above 0 are kept.
     */
    @Override
    public ArrayList<AuditsVOpen> getAuditOpenList(Context context, String quary, boolean isStartAudit, boolean isContinueAudit) {
        ArrayList<AuditsVOpen> arrAuditOpenList = new ArrayList<AuditsVOpen>();
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);
            Cursor cursor = dataHelper.rawQuery(quary, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        boolean isGood = false;
                        if (isStartAudit && isContinueAudit) {
                            isGood = true;
                        } else if (!isStartAudit && !isContinueAudit) {
                            isGood = true;
                        } else if (isStartAudit) {
                            String AuditId = cursor.getString(cursor.getColumnIndex("id"));
                            // The filter runs two COUNT queries for every candidate row.
                            int completePercent = getTotalCompleteScore(AuditId, context);
                            // A score of 0 also results when an audit has no questions or when the
                            // count fails. Such audits are therefore listed as ready to start.
                            // Example: 0 of 12 scored gives 0 and lands in the start list, while 3
                            // of 10 scored gives 30 and lands in the continue list.
                            if (completePercent == 0) {
                                isGood = true;
                            }
                        } else if (isContinueAudit) {
                            String AuditId = cursor.getString(cursor.getColumnIndex("id"));
                            int completePercent = getTotalCompleteScore(AuditId, context);
                            if (completePercent > 0) {
                                isGood = true;
                            }
                        }

                        if (isGood) {
                            id = cursor.getString(cursor.getColumnIndex("id"));
                            description = cursor.getString(cursor.getColumnIndex("description"));
                            date_created = cursor.getString(cursor.getColumnIndex("date_created"));
                            stt = cursor.getString(cursor.getColumnIndex("stt"));
                            date_started = cursor.getString(cursor.getColumnIndex("date_started"));
                            date_completed = cursor.getString(cursor.getColumnIndex("date_completed"));
                            is_template = cursor.getString(cursor.getColumnIndex("is_template"));
                            frequency_repeat = cursor.getString(cursor.getColumnIndex("frequency_repeat"));
                            frequency_interval = cursor.getString(cursor.getColumnIndex("frequency_interval"));
                            formatted_date_started = cursor.getString(cursor.getColumnIndex("formatted_date_started"));
                            formatted_date_completed = cursor.getString(cursor.getColumnIndex("formatted_date_completed"));
                            score = cursor.getString(cursor.getColumnIndex("score"));
                            cid = cursor.getString(cursor.getColumnIndex("cid"));
                            customer_name = cursor.getString(cursor.getColumnIndex("customer_name"));
                            sid = cursor.getString(cursor.getColumnIndex("sid"));
                            service_name = cursor.getString(cursor.getColumnIndex("service_name"));
                            user_name = cursor.getString(cursor.getColumnIndex("user_name"));
                            instructions = cursor.getString(cursor.getColumnIndex("instructions"));
                            is_comments_only = cursor.getString(cursor.getColumnIndex("is_comments_only"));
                            email_to = cursor.getString(cursor.getColumnIndex("email_to"));
                            parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
                            template = cursor.getString(cursor.getColumnIndex("template"));
                            last_updated = cursor.getString(cursor.getColumnIndex("last_updated"));
                            IsSynced = cursor.getString(cursor.getColumnIndex("IsSynced"));

                            AuditsVOpen auditOpenV = new AuditsVOpen(id, description, date_created, stt, date_started,
                                    date_completed, is_template, frequency_repeat, frequency_interval, formatted_date_started
                                    , formatted_date_completed, score, cid, customer_name, sid, service_name, user_name,
                                    instructions, is_comments_only, email_to, parent_id, template, last_updated, IsSynced);
                            arrAuditOpenList.add(auditOpenV);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrAuditOpenList;
    }

    /**
     * The percentage is truncated by integer division, so 2 of 3 questions scored gives 200 / 3 =
     * 66. Any failure returns 0.
     */
    @Override
    public int getTotalCompleteScore(String auditId, Context context) {
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);
            String viewJobQuery = "SELECT COUNT(*) as totalQue FROM " + "Audit_Location_Question" + " where audit_id = ?";
            int nTotalQue = 0, nCompleteQue = 0, nScore = 0;
            Cursor cursor = dataHelper.rawQuery(viewJobQuery, new String[]{String.valueOf(auditId)});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // COUNT(*) always returns exactly one row, so the guard only protects against
                    // an unexpected empty cursor.
                    nTotalQue = Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalQue")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The comparison is with the text '0', so rows whose scored_by is NULL are not counted
            // as complete. Unlike the cast used in checkQuestionsComplete, a value such as "00"
            // counts as complete here.
            viewJobQuery = "SELECT COUNT(*) as completeQue FROM " + "Audit_Location_Question"
                    + " where audit_id = ? and scored_by != '0'";

            cursor = dataHelper.rawQuery(viewJobQuery, new String[]{String.valueOf(auditId)});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nCompleteQue = Integer.parseInt(cursor.getString(cursor.getColumnIndex("completeQue")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // An audit without questions divides by zero and keeps a score of 0
            try {
                nScore = (nCompleteQue * 100) / nTotalQue;
            } catch (Exception e) {

            }
            return nScore;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
