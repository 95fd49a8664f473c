/*
 * Reads and updates the questions of one audit location in the local SQLite table
 * Audit_Location_Question. The two read methods split a location's questions on scored_by: rows
 * where it casts to an integer of zero or less are to-do, and rows above zero are completed. Each
 * row is copied into the instance fields, its score options are loaded through QuestionDConfig,
 * and it is then wrapped in an AuditsLocationVQuestions. The two write methods update a single row
 * found by audit_id, lid and id: one writes the scoring results, the other only the related job.
 * Errors are caught and printed, so reads return whatever list was built and writes report failure
 * by returning false.
 */
package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import uk.co.torderex.Model.AuditsLocationVQuestions;
import uk.co.torderex.Model.QuestionVConfig;

/**
 * Stateful reader and writer: both read methods write every column into the shared fields below
 * before building each model, so a single instance should not run two reads at the same time.
 */
public class AuditsDLocQuestions implements OnAuditsLocQuestionsListener {

    /**
     * Scratch values for the row being read; each loop pass overwrites all of them, so they only
     * hold meaningful data inside one pass.
     */
    String audit_id, id, question, is_default, is_comments_only;
    String is_boolean, score_config, instructions, assisted_comments, is_assisted;
    String attachment_required, user_attachment, instruction_attachment;
    String aid, lid, score_applicable, score, score_int, scored_by;
    String username, date_scored, formatted_date_scored, notes, related_job, _order, IsSynced;
    String isShaw;

    /**
     * Returns the unscored questions for the audit and location in numeric _order, followed by one
     * placeholder entry; isFirst does not affect the query.
     */
    @Override
    public ArrayList<AuditsLocationVQuestions> getTodoQuestion(Context ctx, String auditId, String locId, boolean isFirst) {
        ArrayList<AuditsLocationVQuestions> TodoQuestion = new ArrayList<AuditsLocationVQuestions>();
        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
            // Logs the query with the values written in for reading only; the query that runs
            // below binds them as arguments instead.
            Log.e("Location List","SELECT * FROM Audit_Location_Question where audit_id = '"+auditId+"' AND lid = '"+locId+"' AND cast(scored_by as integer) <= 0 order by cast(_order as integer)");
            // cast(scored_by as integer) turns non-numeric text such as an empty string into 0, so
            // such rows count as to-do, while a NULL scored_by compares as NULL and matches
            // neither list; ordering by the cast puts "2" before "10", which a text sort would
            // not.
            Cursor cursor = db.rawQuery("SELECT * FROM Audit_Location_Question where audit_id = ? AND lid = ? AND cast(scored_by as integer) <= 0 order by cast(_order as integer)",
                    new String[]{String.valueOf(auditId), String.valueOf(locId)});
            try {

                // The count check keeps the do-while from reading a row from an empty cursor,
                // since moveToFirst would fail and the body would still run once.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        // Columns are looked up by name, so the table's column order does not
                        // matter; a missing column gives index -1, getString throws, the finally
                        // closes the cursor and the outer catch returns the rows gathered so far
                        // without the placeholder.
                        this.audit_id = cursor.getString(cursor.getColumnIndex("audit_id"));
                        this.id = cursor.getString(cursor.getColumnIndex("id"));
                        this.question = cursor.getString(cursor.getColumnIndex("question"));
                        this.is_default = cursor.getString(cursor.getColumnIndex("is_default"));
                        this.is_comments_only = cursor.getString(cursor.getColumnIndex("is_comments_only"));

                        this.is_boolean = cursor.getString(cursor.getColumnIndex("is_boolean"));
                        this.score_config = cursor.getString(cursor.getColumnIndex("score_config"));
                        this.instructions = cursor.getString(cursor.getColumnIndex("instructions"));
                        this.assisted_comments = cursor.getString(cursor.getColumnIndex("assisted_comments"));
                        this.is_assisted = cursor.getString(cursor.getColumnIndex("is_assisted"));

                        this.attachment_required = cursor.getString(cursor.getColumnIndex("attachment_required"));
                        this.user_attachment = cursor.getString(cursor.getColumnIndex("user_attachment"));
                        this.instruction_attachment = cursor.getString(cursor.getColumnIndex("instruction_attachment"));
                        this.aid = cursor.getString(cursor.getColumnIndex("aid"));
                        this.lid = cursor.getString(cursor.getColumnIndex("lid"));

                        this.score_applicable = cursor.getString(cursor.getColumnIndex("score_applicable"));
                        this.score = cursor.getString(cursor.getColumnIndex("score"));
                        this.score_int = cursor.getString(cursor.getColumnIndex("score_int"));
                        this.scored_by = cursor.getString(cursor.getColumnIndex("scored_by"));
                        this.username = cursor.getString(cursor.getColumnIndex("username"));

                        this.date_scored = cursor.getString(cursor.getColumnIndex("date_scored"));
                        this.formatted_date_scored = cursor.getString(cursor.getColumnIndex("formatted_date_scored"));
                        this.notes = cursor.getString(cursor.getColumnIndex("notes"));
                        // A stored literal "null" or a real NULL in this column is shown as empty.
                        if (notes == null || notes.trim().equals("null")){
                            notes="";
                        }
                        this.related_job = cursor.getString(cursor.getColumnIndex("related_job"));
                        this._order = cursor.getString(cursor.getColumnIndex("_order"));
                        this.IsSynced = cursor.getString(cursor.getColumnIndex("IsSynced"));
                        // Every row read here gets isShaw "0"; it is not a table column.
                        this.isShaw = "0";

                        // Starts as an empty list, which is what the model gets when score_config
                        // is blank or the lookup fails.
                        ArrayList<QuestionVConfig> arrQuestionConfig = new ArrayList<QuestionVConfig>();
                        try {
                            // A NULL score_config throws here and is swallowed by the inner catch,
                            // so that question gets no options but the loop keeps going.
                            if (!score_config.trim().equals("")) {
                                QuestionDConfig questionDConfig = new QuestionDConfig();
                                arrQuestionConfig= questionDConfig.getQuestionConfig(ctx,score_config.trim());
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // Built from the fields just filled, so the argument order must match the
                        // constructor exactly; each row gets its own new object and list.
                        AuditsLocationVQuestions todoQuestion = new AuditsLocationVQuestions(audit_id, id, question, is_default, is_comments_only,
                                is_boolean, score_config, instructions, assisted_comments, is_assisted,
                                attachment_required, user_attachment, instruction_attachment, aid, lid,
                                score_applicable, score, score_int, scored_by, username,
                                date_scored, formatted_date_scored, notes, related_job, _order, IsSynced, arrQuestionConfig, isShaw);
                        TodoQuestion.add(todoQuestion);
                    }
                    while (cursor.moveToNext());
                }

            } finally {
                // Closed in finally so the cursor is released even when reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // trailing placeholder entry with audit id and id "0"
            AuditsLocationVQuestions todoQuestion = new AuditsLocationVQuestions();
            // Added after all real rows, so an empty to-do set still returns a list of one entry,
            // and a list of n questions has n + 1 entries.
            todoQuestion.setAudit_id("0");
            todoQuestion.setId("0");
            TodoQuestion.add(todoQuestion);


        } catch (Exception r) {
            r.printStackTrace();
        }
        return TodoQuestion;
    }

    /**
     * Returns the scored questions (scored_by above zero as an integer) for the audit and location
     * in numeric _order, reading rows the same way as the to-do method but adding no placeholder.
     */
    @Override
    public ArrayList<AuditsLocationVQuestions> getCompletedQuestion(Context ctx, String auditId, String locId) {
        ArrayList<AuditsLocationVQuestions> CompletedQuestion = new ArrayList<AuditsLocationVQuestions>();
        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
            Log.e("Location List","SELECT * FROM Audit_Location_Question where audit_id = '"+auditId+"' AND lid = '"+locId+"' AND cast(scored_by as integer) > 0 order by cast(_order as integer)");
            // The > 0 test is the exact complement of the to-do query for numeric values, so a
            // question moves between the two lists only by changing scored_by.
            Cursor cursor = db.rawQuery("SELECT * FROM Audit_Location_Question where audit_id = ? AND lid = ? AND cast(scored_by as integer) > 0 order by cast(_order as integer)",
                    new String[]{String.valueOf(auditId), String.valueOf(locId)});
            try {

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {

                        this.audit_id = cursor.getString(cursor.getColumnIndex("audit_id"));
                        this.id = cursor.getString(cursor.getColumnIndex("id"));
                        this.question = cursor.getString(cursor.getColumnIndex("question"));
                        this.is_default = cursor.getString(cursor.getColumnIndex("is_default"));
                        this.is_comments_only = cursor.getString(cursor.getColumnIndex("is_comments_only"));

                        this.is_boolean = cursor.getString(cursor.getColumnIndex("is_boolean"));
                        this.score_config = cursor.getString(cursor.getColumnIndex("score_config"));
                        this.instructions = cursor.getString(cursor.getColumnIndex("instructions"));
                        this.assisted_comments = cursor.getString(cursor.getColumnIndex("assisted_comments"));
                        this.is_assisted = cursor.getString(cursor.getColumnIndex("is_assisted"));

                        this.attachment_required = cursor.getString(cursor.getColumnIndex("attachment_required"));
                        this.user_attachment = cursor.getString(cursor.getColumnIndex("user_attachment"));
                        this.instruction_attachment = cursor.getString(cursor.getColumnIndex("instruction_attachment"));
                        this.aid = cursor.getString(cursor.getColumnIndex("aid"));
                        this.lid = cursor.getString(cursor.getColumnIndex("lid"));

                        this.score_applicable = cursor.getString(cursor.getColumnIndex("score_applicable"));
                        this.score = cursor.getString(cursor.getColumnIndex("score"));
                        this.score_int = cursor.getString(cursor.getColumnIndex("score_int"));
                        this.scored_by = cursor.getString(cursor.getColumnIndex("scored_by"));
                        this.username = cursor.getString(cursor.getColumnIndex("username"));

                        this.date_scored = cursor.getString(cursor.getColumnIndex("date_scored"));
                        this.formatted_date_scored = cursor.getString(cursor.getColumnIndex("formatted_date_scored"));
                        // Unlike the to-do read, notes is passed on as stored here, so a NULL or
                        // the text "null" reaches the model unchanged.
                        this.notes = cursor.getString(cursor.getColumnIndex("notes"));
                        this.related_job = cursor.getString(cursor.getColumnIndex("related_job"));
                        this._order = cursor.getString(cursor.getColumnIndex("_order"));
                        this.IsSynced = cursor.getString(cursor.getColumnIndex("IsSynced"));
                        this.isShaw="0";

                        ArrayList<QuestionVConfig> arrQuestionConfig = new ArrayList<QuestionVConfig>();
                        try {
                            // Same guard as the to-do read: a blank or NULL score_config leaves
                            // the options list empty.
                            if (!score_config.trim().equals("")) {
                                QuestionDConfig questionDConfig = new QuestionDConfig();
                                arrQuestionConfig= questionDConfig.getQuestionConfig(ctx,score_config.trim());
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }


                        AuditsLocationVQuestions completeQuestion = new AuditsLocationVQuestions(audit_id, id, question, is_default, is_comments_only,
                                is_boolean, score_config, instructions, assisted_comments, is_assisted,
                                attachment_required, user_attachment, instruction_attachment, aid, lid,
                                score_applicable, score, score_int, scored_by, username,
                                date_scored, formatted_date_scored, notes, related_job, _order, IsSynced, arrQuestionConfig, isShaw);
                        CompletedQuestion.add(completeQuestion);


                    }
                    while (cursor.moveToNext());
                }

            } finally {
                // Releases the cursor whether or not a row failed to read.
                if (cursor != null) {
                    cursor.close();
                }
            }



        } catch (Exception r) {
            r.printStackTrace();
        }
        return CompletedQuestion;
    }

    /**
     * Writes a question's scoring results back to its row and returns false only when an exception
     * is caught.
     */
    @Override
    public boolean saveCompletedQuestion(Context ctx, AuditsLocationVQuestions locationVQuestions) {
        boolean Value = true;
        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(ctx);

            ContentValues values = new ContentValues();

            // Every value is trimmed before it is stored, so any getter returning null throws, the
            // catch sets false, and no columns are written because the update never runs.
            values.put("user_attachment", locationVQuestions.getUser_attachment().trim());
            values.put("score", locationVQuestions.getScore().trim());
            values.put("score_int", locationVQuestions.getScore_int().trim());
            values.put("scored_by", locationVQuestions.getScored_by().trim());
            values.put("score_applicable", locationVQuestions.getScore_applicable().trim());
            values.put("username", locationVQuestions.getUsername().trim());
            values.put("date_scored", locationVQuestions.getDate_scored().trim());
            values.put("formatted_date_scored", locationVQuestions.getFormatted_date_scored().trim());
            values.put("related_job", locationVQuestions.getRelated_job().trim());
            // Notes are stored as given after trimming; the text "null" is only blanked on the
            // to-do read.
            values.put("notes", locationVQuestions.getNotes().trim());
            values.put("IsSynced", locationVQuestions.getIsSynced().trim());
            // Only the scoring, attachment, notes, job and sync columns change; question text,
            // config, instructions and _order stay as they were. The count of updated rows is not
            // checked, so a key that matches no row still returns true.
            db.update("Audit_Location_Question", values, "audit_id= ? AND lid= ? AND id= ?",
                    new String[]{locationVQuestions.getAudit_id().trim(), locationVQuestions.getLid().trim(), locationVQuestions.getId().trim()});

        } catch (Exception r) {
            Value = false;
            r.printStackTrace();
        }

        return Value;
    }



    /**
     * Stores a job id on one question, leaving its other columns unchanged, and returns false only
     * if an exception is caught.
     */
    @Override
    public boolean setJobId(Context ctx, String auditId, String locId, String questionId, String jobId) {
        boolean Value = true;
        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(ctx);

            ContentValues values = new ContentValues();

            // A null jobId or key throws on trim and is reported as false; matching zero rows
            // still returns true.
            values.put("related_job", jobId.trim());
            db.update("Audit_Location_Question", values, "audit_id= ? AND lid= ? AND id= ?",
                    new String[]{auditId.trim(), locId.trim(), questionId.trim()});

        } catch (Exception r) {
            Value = false;
            r.printStackTrace();
        }

        return Value;
    }


}
