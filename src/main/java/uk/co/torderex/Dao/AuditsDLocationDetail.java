/*
 * Copies audit locations and their questions from a server JSON response into local SQLite tables,
 * and reads or clears them per audit. setAuditLocationList walks every row already in Audit_Open
 * and looks up that row's id as a key under "response". For each location found there it upserts a
 * row into Audit_Location and a row into Audit_Location_Question for each of the location's
 * questions, marking each row IsSynced "1". getAuditLocationList and checkQuestionsComplete read
 * those tables back for one audit. onForceCompleteAudit deletes an audit's rows along with the
 * Jobs its scored questions point to. The fields are scratch holders that each method overwrites,
 * so two calls running at once on one instance would overwrite each other's values.
 */
package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.torderex.Model.AuditsLocationVDetail;

/**
 * Each method gets its database from OpenHelper.getDataHelper(context) and prints exceptions
 * instead of throwing them, so callers see failure only as false or an empty list.
 */
public class AuditsDLocationDetail implements OnAuditsLocationDetailListener {

    /**
     * MainAuditId holds the Audit_Open id currently being processed, and question rows store it as
     * their audit_id. The L_ fields hold one location row at a time while it is copied between
     * JSON or a cursor and ContentValues or the model.
     */
    String MainAuditId, L_name, L_audit_id, L_audit_location_id, L_location_text, L_type, L_applicable_count,
            L_question_count, L_unmarked_questions, L_completed_questions, L_is_comments_only,
            L_recommendation, L_weight, L_order, L_IsSynced;

    @Override
    public boolean setAuditLocationList(JSONObject jsonAuditObj, Context context, String auditId) {
        // Stays false only when an exception escapes the nested catches, for example when the
        // "response" key is missing or the database cannot be opened.
        boolean isGet = false;
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);

            // "response" must be an object keyed by audit id, not an array; if it is absent,
            // nothing is written and false is returned.
            JSONObject response = jsonAuditObj.getJSONObject("response");
            // The audits processed come from local Audit_Open rows, not from the JSON. Audits
            // present in the response but not yet in Audit_Open are therefore ignored, so
            // Audit_Open must be filled first, for example by setAuditOpenList.
            Cursor AuditList = dataHelper.rawQuery("SELECT * FROM " + "Audit_Open", null);
            if (AuditList != null) {
                if (AuditList.getCount() > 0) {
                    AuditList.moveToFirst();
                    do {
                        MainAuditId = AuditList.getString(AuditList.getColumnIndex("id"));
                        try {
                            // A response without this audit's key throws here. The per-audit catch
                            // below absorbs it, so that audit is skipped and the loop moves on to
                            // the next Audit_Open row.
                            JSONObject auditJsonObj = response.getJSONObject(MainAuditId);
                            JSONArray locationJsonObj = auditJsonObj.getJSONArray("locations");

                            for (int i = 0; i < locationJsonObj.length(); i++) {
                                // Declared outside the try so that the questions block below can
                                // still run when location_details fails to parse. If
                                // getJSONObject(i) itself fails, the value stays null, and the
                                // questions block then throws and is caught in the same way.
                                JSONObject innerJsonObj = null;
                                try {
                                    innerJsonObj = locationJsonObj.getJSONObject(i);

                                    // Every key is read with getString, which throws when a key is
                                    // absent. One missing field therefore skips this location's
                                    // upsert, but its questions are still processed.
                                    JSONObject location_details = innerJsonObj.getJSONObject("location_details");

                                    L_name = location_details.getString("name");
                                    L_audit_id = location_details.getString("audit_id");
                                    L_audit_location_id = location_details.getString("audit_location_id");
                                    L_location_text = location_details.getString("location_text");
                                    L_type = location_details.getString("type");
                                    L_applicable_count = location_details.getString("applicable_count");
                                    L_question_count = location_details.getString("question_count");
                                    L_unmarked_questions = location_details.getString("unmarked_questions");
                                    L_completed_questions = location_details.getString("completed_questions");
                                    L_is_comments_only = location_details.getString("is_comments_only");
                                    L_recommendation = location_details.getString("recommendation");
                                    L_weight = location_details.getString("weight");
                                    L_order = location_details.getString("_order");
                                    // Rows copied from the server are flagged as synced with "1".
                                    L_IsSynced = "1";

                                    ContentValues values = new ContentValues();
                                    values.put("name", L_name);
                                    values.put("audit_id", L_audit_id);
                                    values.put("audit_location_id", L_audit_location_id);
                                    values.put("location_text", L_location_text);
                                    values.put("type", L_type);
                                    values.put("applicable_count", L_applicable_count);
                                    values.put("question_count", L_question_count);
                                    values.put("unmarked_questions", L_unmarked_questions);
                                    values.put("completed_questions", L_completed_questions);
                                    values.put("is_comments_only", L_is_comments_only);
                                    values.put("recommendation", L_recommendation);
                                    values.put("weight", L_weight);
                                    values.put("_order", L_order);
                                    values.put("IsSynced", L_IsSynced);

                                    // This is an upsert keyed on (audit_id, audit_location_id): if
                                    // a matching row exists it is updated in place, otherwise a
                                    // new row is inserted. The key uses the location's own
                                    // audit_id from the JSON, not MainAuditId.
                                    Cursor getAuditLocation = dataHelper.rawQuery("SELECT * FROM " + "Audit_Location"
                                            + " where audit_id= ? AND audit_location_id= ?",
                                            new String[]{L_audit_id, L_audit_location_id});
                                    if (getAuditLocation != null) {
                                        if (getAuditLocation.getCount() > 0) {
                                            dataHelper.update("Audit_Location",
                                                    values,
                                                    "audit_id= ? AND audit_location_id= ?",
                                                    new String[]{L_audit_id, L_audit_location_id});
                                        } else {
                                            dataHelper.insert("Audit_Location", null, values);
                                        }
                                    }
                                    getAuditLocation.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The questions are read from the same location object
                                    // independently of whether the location upsert above
                                    // succeeded.
                                    JSONArray location_questions = innerJsonObj.getJSONArray("location_questions");

                                    for (int j = 0; j < location_questions.length(); j++) {
                                        try {
                                            // Each question has its own try, so a question with a
                                            // missing key is skipped while the remaining questions
                                            // in the array are still stored.
                                            JSONObject innerQuestionJsonObj = location_questions.getJSONObject(j);

                                            ContentValues questionValues = new ContentValues();
                                            // The parent audit id is taken from the Audit_Open row
                                            // being processed, not from the question's own "aid"
                                            // field.
                                            questionValues.put("audit_id", MainAuditId);
                                            questionValues.put("id", innerQuestionJsonObj.getString("id"));
                                            questionValues.put("question", innerQuestionJsonObj.getString("question"));
                                            questionValues.put("is_default", innerQuestionJsonObj.getString("is_default"));
                                            questionValues.put("is_comments_only", innerQuestionJsonObj.getString("is_comments_only"));
                                            questionValues.put("is_boolean", innerQuestionJsonObj.getString("is_boolean"));
                                            questionValues.put("score_config", innerQuestionJsonObj.getString("score_config"));
                                            questionValues.put("instructions", innerQuestionJsonObj.getString("instructions"));
                                            questionValues.put("assisted_comments", innerQuestionJsonObj.getString("assisted_comments"));
                                            questionValues.put("is_assisted", innerQuestionJsonObj.getString("is_assisted"));
                                            questionValues.put("attachment_required", innerQuestionJsonObj.getString("attachment_required"));
                                            // At first the raw user_attachment value is stored.
                                            // The block below overwrites it whenever
                                            // attachments.user can be read.
                                            questionValues.put("user_attachment", innerQuestionJsonObj.getString("user_attachment"));

                                            // Replace the raw value with a comma-separated list of the user attachment URLs
                                            StringBuilder sb = new StringBuilder("");
                                            // Example: if attachments.user holds two entries with
                                            // url "a" and url "b", the stored value becomes "a,b".
                                            // An empty array stores "". If "attachments" or "user"
                                            // is missing, the exception is caught and the raw
                                            // value from above is kept.
                                            try {
                                                int unCount = innerQuestionJsonObj.getJSONObject("attachments").getJSONArray("user").length();
                                                if (unCount > 0) {
                                                    for (int k = 0; k < unCount; k++) {
                                                        sb.append(innerQuestionJsonObj.getJSONObject("attachments").getJSONArray("user").getJSONObject(k).getString("url"));
                                                        // The comma is written only between entries, so no
                                                        // trailing separator is left after the last URL.
                                                        if (k != unCount - 1) {
                                                            sb.append(",");
                                                        }
                                                    }
                                                }
                                                questionValues.put("user_attachment", sb.toString());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            questionValues.put("instruction_attachment", innerQuestionJsonObj.getString("instruction_attachment"));
                                            questionValues.put("aid", innerQuestionJsonObj.getString("aid"));
                                            questionValues.put("lid", innerQuestionJsonObj.getString("lid"));
                                            questionValues.put("score_applicable", innerQuestionJsonObj.getString("score_applicable"));
                                            questionValues.put("score", innerQuestionJsonObj.getString("score"));
                                            questionValues.put("score_int", innerQuestionJsonObj.getString("score_int"));
                                            questionValues.put("scored_by", innerQuestionJsonObj.getString("scored_by"));
                                            questionValues.put("username", innerQuestionJsonObj.getString("username"));
                                            questionValues.put("date_scored", innerQuestionJsonObj.getString("date_scored"));
                                            questionValues.put("formatted_date_scored", innerQuestionJsonObj.getString("formatted_date_scored"));
                                            questionValues.put("notes", innerQuestionJsonObj.getString("notes"));
                                            questionValues.put("related_job", innerQuestionJsonObj.getString("related_job"));
                                            questionValues.put("_order", innerQuestionJsonObj.getString("_order"));
                                            questionValues.put("IsSynced", "1");

                                            // This upsert is keyed on (audit_id, lid, id). The
                                            // same question id can therefore appear once per
                                            // location and once per audit without the rows
                                            // overwriting each other.
                                            Cursor getLocationQuestion = dataHelper.rawQuery("SELECT * FROM " + "Audit_Location_Question"
                                                    + " where audit_id= ? AND lid= ? AND id= ?",
                                                    new String[]{MainAuditId, innerQuestionJsonObj.getString("lid"), innerQuestionJsonObj.getString("id")});
                                            if (getLocationQuestion != null) {
                                                if (getLocationQuestion.getCount() > 0) {
                                                    dataHelper.update("Audit_Location_Question",
                                                            questionValues,
                                                            "audit_id= ? AND lid= ? AND id= ?",
                                                            new String[]{MainAuditId, innerQuestionJsonObj.getString("lid"), innerQuestionJsonObj.getString("id")});
                                                } else {
                                                    dataHelper.insert("Audit_Location_Question", null, questionValues);
                                                }
                                            }
                                            getLocationQuestion.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (AuditList.moveToNext());
                }
            }
            AuditList.close();
            // Set to true once all audits have been walked, even if individual audits, locations
            // or questions were skipped by the inner catches.
            isGet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGet;
    }

    /**
     * Returns the stored locations for one audit. It returns an empty list when there are no rows
     * or when an error happens before the first row is read. An exception in the middle of the
     * loop returns the rows collected so far.
     */
    @Override
    public ArrayList<AuditsLocationVDetail> getAuditLocationList(Context context, String auditId) {
        ArrayList<AuditsLocationVDetail> arrAuditLocationList = new ArrayList<AuditsLocationVDetail>();
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);
            // The cast makes the sort numeric: "10" comes after "9", whereas text ordering would
            // put "10" before "2".
            String viewJobQuery = "SELECT * FROM " + "Audit_Location"
                    + " where audit_id = ?" + " order by cast(_order as integer)";

            Cursor cursor = dataHelper.rawQuery(viewJobQuery, new String[]{String.valueOf(auditId)});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        L_name = cursor.getString(cursor.getColumnIndex("name"));
                        L_audit_id = cursor.getString(cursor.getColumnIndex("audit_id"));
                        L_audit_location_id = cursor.getString(cursor.getColumnIndex("audit_location_id"));
                        L_location_text = cursor.getString(cursor.getColumnIndex("location_text"));
                        L_type = cursor.getString(cursor.getColumnIndex("type"));
                        L_applicable_count = cursor.getString(cursor.getColumnIndex("applicable_count"));
                        L_question_count = cursor.getString(cursor.getColumnIndex("question_count"));
                        L_unmarked_questions = cursor.getString(cursor.getColumnIndex("unmarked_questions"));
                        L_completed_questions = cursor.getString(cursor.getColumnIndex("completed_questions"));
                        L_is_comments_only = cursor.getString(cursor.getColumnIndex("is_comments_only"));
                        L_recommendation = cursor.getString(cursor.getColumnIndex("recommendation"));
                        L_weight = cursor.getString(cursor.getColumnIndex("weight"));
                        L_order = cursor.getString(cursor.getColumnIndex("_order"));
                        L_IsSynced = cursor.getString(cursor.getColumnIndex("IsSynced"));

                        // The constructor takes the fourteen values in this exact positional
                        // order, which matches the order the columns are read above.
                        AuditsLocationVDetail auditsLocationVDetail = new AuditsLocationVDetail(L_name,
                                L_audit_id,
                                L_audit_location_id,
                                L_location_text,
                                L_type,
                                L_applicable_count,
                                L_question_count,
                                L_unmarked_questions,
                                L_completed_questions,
                                L_is_comments_only,
                                L_recommendation,
                                L_weight,
                                L_order,
                                L_IsSynced);
                        arrAuditLocationList.add(auditsLocationVDetail);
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
        return arrAuditLocationList;
    }

    /**
     * Returns true when no question of the audit has a scored_by value that casts to 0. An audit
     * with no questions also returns true, and any error returns false.
     */
    @Override
    public boolean checkQuestionsComplete(Context context, String auditId) {
        boolean isGet = false;
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);
            String viewJobQuery = "SELECT * FROM " + "Audit_Location_Question"
                    + " where audit_id = ? AND cast(scored_by as integer) = 0";
            Cursor cursor = dataHelper.rawQuery(viewJobQuery, new String[]{String.valueOf(auditId)});
            try {
                if (cursor.getCount() > 0) {
                    isGet = false;
                } else {
                    isGet = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGet;
    }

    /**
     * Removes everything stored locally for one audit. First it deletes the Jobs rows that the
     * audit's scored questions point to through related_job. Then it deletes the audit's
     * locations, its questions and finally its Audit_Open row.
     */
    @Override
    public boolean onForceCompleteAudit(Context context, String auditId) {
        boolean isGet = false;
        try {
            SQLiteDatabase dataHelper = OpenHelper.getDataHelper(context);
            // The jobs must be collected before the question rows are deleted further down,
            // because related_job is only available from those rows.
            String viewJobQuery = "SELECT * FROM " + "Audit_Location_Question" + " where audit_id = ? AND cast(scored_by as integer) > 0";

            Cursor cursor = dataHelper.rawQuery(viewJobQuery, new String[]{String.valueOf(auditId)});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String sJobId = cursor.getString(cursor.getColumnIndex("related_job"));
                        String whereClause = "jid = ?";
                        // If a delete throws partway through, the deletions already made are kept,
                        // because the steps are not wrapped in a transaction, and the method
                        // returns false.
                        dataHelper.delete("Jobs", whereClause, new String[]{String.valueOf(sJobId)});
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            String whereClause = "audit_id = ?";
            dataHelper.delete("Audit_Location", whereClause, new String[]{String.valueOf(auditId)});

            whereClause = "audit_id = ?";
            dataHelper.delete("Audit_Location_Question", whereClause, new String[]{String.valueOf(auditId)});

            whereClause = "id = ?";
            dataHelper.delete("Audit_Open", whereClause, new String[]{String.valueOf(auditId)});

            // True means every delete call ran without throwing. It does not mean that any rows
            // existed to be deleted.
            isGet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGet;
    }

}
