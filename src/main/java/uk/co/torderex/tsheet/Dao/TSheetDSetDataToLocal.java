/*
 * Writes server responses for one timesheet week into local SQLite tables. The holiday, timesheet,
 * job line, hours and job info methods share one shape. Each reads the "rows" array under
 * "response" and copies named string fields of each row into ContentValues. It then looks the row
 * up by its key and updates it if present or inserts it otherwise, so running a download twice
 * leaves one local row per key. These five return true once the loop finishes, also when the array
 * is empty, and false when "response" is missing or any JSON or database call throws; rows handled
 * before a failure stay written because no transaction wraps the loop.
 */
package uk.co.torderex.tsheet.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.OpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so the downloader can create a fresh instance for each response without losing
 * anything between calls.
 */
public class TSheetDSetDataToLocal implements OnTSheetDownloadData {
    @Override
    public boolean setModule(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;

            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                SQLiteDatabase db=OpenHelper.getDataHelper(context);
                for(int i=0;i<response.length();i++){
                    ContentValues values = new ContentValues();
                    values.put("day", "");
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Upserts holiday requests into tsheet_holiday keyed by hpid. getString throws when any listed
     * field is absent from a row, which stops the whole batch and returns false.
     */
    @Override
    public boolean setHoliday(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;
            JSONArray rows;

            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                rows=response.getJSONArray("rows");
                if(rows.length()>0){
                    SQLiteDatabase db=OpenHelper.getDataHelper(context);
                    for(int i=0;i<rows.length();i++){
                        JSONObject data = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("hpid", data.getString("hpid"));
                        values.put("uid", data.getString("uid"));
                        values.put("hdate", data.getString("hdate"));
                        values.put("htype", data.getString("htype"));
                        values.put("allday", data.getString("allday"));
                        values.put("stt", data.getString("stt"));
                        values.put("appr1", data.getString("appr1"));
                        values.put("appr2", data.getString("appr2"));
                        values.put("a1not", data.getString("a1not"));
                        values.put("a2not", data.getString("a2not"));
                        values.put("added", data.getString("added"));
                        // Every downloaded row is written with isDelete "0", so an update also
                        // clears a delete flag on a local row the server still returns.
                        values.put("isDelete", "0");

                        // Update the row if it already exists locally, otherwise insert it
                        String selectQuery="Select * from tsheet_holiday where hpid=?";
                        Cursor cr=db.rawQuery(selectQuery, new String[]{data.getString("hpid").trim()});
                        // Only the count is used to choose between update and insert; the cursor's
                        // data is never read, and closing it inside the loop keeps at most one
                        // cursor open per row.
                        if(cr.getCount()>0){
                            db.update("tsheet_holiday", values,"hpid=?",
                                    new String[]{data.getString("hpid").trim()});
                        }
                        else {
                            db.insert("tsheet_holiday", null, values);
                        }
                        cr.close();
                    }
                }
                // Also reached when rows is empty, so a week with no holidays counts as success;
                // only a reply without "response" skips this assignment.
                isSuccess=true;
            }


        }
        catch (Exception e){
            // A JSONException from a missing field or a database exception ends up here, after any
            // earlier rows of the loop have already been stored.
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Upserts weekly timesheet headers into tsheet_status keyed by tsid, covering submission,
     * confirmation, vehicle and check fields.
     */
    @Override
    public boolean setTimesheet(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;
            JSONArray rows;

            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                rows=response.getJSONArray("rows");
                if(rows.length()>0){
                    SQLiteDatabase db=OpenHelper.getDataHelper(context);
                    for(int i=0;i<rows.length();i++){
                        JSONObject data = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("tsid", data.getString("tsid"));
                        values.put("eid", data.getString("eid"));
                        values.put("wk", data.getString("wk"));
                        values.put("yr", data.getString("yr"));
                        values.put("sub_date", data.getString("sub_date"));
                        values.put("sub_uid", data.getString("sub_uid"));
                        values.put("cfm_date", data.getString("cfm_date"));
                        values.put("cfm_uid", data.getString("cfm_uid"));
                        values.put("vehicle", data.getString("vehicle"));
                        values.put("vid", data.getString("vid"));
                        values.put("mileage", data.getString("mileage"));
                        values.put("c_lights", data.getString("c_lights"));
                        values.put("c_oil", data.getString("c_oil"));
                        values.put("c_tyres", data.getString("c_tyres"));
                        values.put("c_water", data.getString("c_water"));
                        // notes is optional: its own try lets a row without it still be saved,
                        // leaving the column unset on insert and unchanged on update instead of
                        // failing the batch.
                        try {
                            values.put("notes", data.getString("notes"));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // The lookup and the update's where clause both use the trimmed tsid, so
                        // they target the same rows.
                        String selectQuery="Select * from tsheet_status where tsid=?";
                        Cursor cr=db.rawQuery(selectQuery, new String[]{data.getString("tsid").trim()});
                        if(cr.getCount()>0){
                            db.update("tsheet_status", values,"tsid=?",
                                    new String[]{data.getString("tsid").trim()});
                        }
                        else {
                            db.insert("tsheet_status", null, values);
                        }
                        cr.close();

                    }
                }
                isSuccess=true;
            }


        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Upserts job lines into tsheet_job_lines keyed by id, marking each as not deleted.
     */
    @Override
    public boolean setJobLines(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;
            JSONArray rows;
            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                rows=response.getJSONArray("rows");
                if(rows.length()>0){
                    SQLiteDatabase db=OpenHelper.getDataHelper(context);
                    for(int i=0;i<rows.length();i++){
                        JSONObject data = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("id", data.getString("id"));
                        values.put("jid", data.getString("jid"));
                        values.put("eid", data.getString("eid"));
                        values.put("uid", data.getString("uid"));
                        values.put("tstamp", data.getString("tstamp"));
                        values.put("hours", data.getString("hours"));
                        values.put("travel", data.getString("travel"));
                        values.put("miles", data.getString("miles"));
                        values.put("rate", data.getString("rate"));
                        values.put("free2contract", data.getString("free2contract"));
                        values.put("engineer", data.getString("engineer"));
                        values.put("discipline", data.getString("discipline"));
                        values.put("litem", data.getString("litem"));
                        values.put("jcid", data.getString("jcid"));
                        values.put("isDelete", "0");
                        // Downloaded lines always get an empty no_job_id; on update this
                        // overwrites whatever value the local row held.
                        values.put("no_job_id", "");
                        String description=data.getString("description");
                        // org.json returns the text "null" for a JSON null, so that value, and
                        // padded forms such as " null ", become an empty description instead of
                        // the word null.
                        if(description.trim().equals("null")){
                            description="";
                        }
                        values.put("description", description);
                        // job_description is optional in the reply; when it is missing the line is
                        // still stored, without that column.
                        try {
                            values.put("job_description", data.getString("job_description"));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        String selectQuery="Select * from tsheet_job_lines where id=?";
                        Cursor cr=db.rawQuery(selectQuery, new String[]{data.getString("id").trim()});
                        if(cr.getCount()>0){
                            db.update("tsheet_job_lines", values,"id=?",
                                    new String[]{data.getString("id").trim()});
                        }
                        else {
                            db.insert("tsheet_job_lines", null, values);
                        }
                        cr.close();
                    }
                }
                isSuccess=true;
            }


        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Upserts each day's start, end and break values into tsheet_hours.
     */
    @Override
    public boolean setHours(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;
            JSONArray rows;
            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                rows=response.getJSONArray("rows");
                if(rows.length()>0){
                    SQLiteDatabase db=OpenHelper.getDataHelper(context);
                    for(int i=0;i<rows.length();i++){
                        JSONObject data = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("eid", data.getString("eid"));
                        values.put("dy", data.getString("dy"));
                        values.put("wk", data.getString("wk"));
                        values.put("yr", data.getString("yr"));
                        values.put("st", data.getString("st"));
                        values.put("en", data.getString("en"));
                        values.put("br", data.getString("br"));

                        // Rows are matched on dy, wk and yr together, not on eid. For example, dy
                        // 2 in week 14 and dy 2 in week 15 stay separate rows, while downloading
                        // dy 2, wk 14 again replaces the first one.
                        String selectQuery="Select * from tsheet_hours where dy=? AND wk=? AND yr=?";
                        Cursor cr=db.rawQuery(selectQuery, new String[]{
                                data.getString("dy").trim(),
                                data.getString("wk").trim(),
                                data.getString("yr").trim()
                        });
                        if(cr.getCount()>0){
                            // The where clause repeats the same three trimmed values so the update
                            // touches exactly the rows the lookup counted.
                            db.update("tsheet_hours", values,"dy=? AND wk=? AND yr=?",
                                    new String[]{
                                            data.getString("dy").trim(),
                                            data.getString("wk").trim(),
                                            data.getString("yr").trim()
                                    });
                        }
                        else {
                            db.insert("tsheet_hours", null, values);
                        }
                        cr.close();
                    }
                }
                isSuccess=true;
            }


        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Caches job description, customer name and cid in tsheet_job_information keyed by jid; the
     * fields match the select list that getTSheetJobInfo sends.
     */
    @Override
    public boolean setJobInfo(Context context, JSONObject jsonObject) {
        boolean isSuccess=false;
        try {
            JSONObject response;
            JSONArray rows;

            if(jsonObject.has("response")) {
                response = jsonObject.getJSONObject("response");
                rows=response.getJSONArray("rows");
                if(rows.length()>0){
                    SQLiteDatabase db=OpenHelper.getDataHelper(context);
                    for(int i=0;i<rows.length();i++){
                        JSONObject data = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("jid", data.getString("jid"));
                        values.put("description", data.getString("description"));
                        values.put("customer_name", data.getString("customer_name"));
                        values.put("cid", data.getString("cid"));

                        String selectQuery="SELECT * FROM tsheet_job_information where jid=?";
                        Cursor cursorJobInfo=db.rawQuery(selectQuery, new String[]{data.getString("jid").trim()});
                        if(cursorJobInfo.getCount()>0){
                            db.update("tsheet_job_information", values,"jid=?",
                                    new String[]{data.getString("jid").trim()});
                        }
                        else {
                            db.insert("tsheet_job_information", null, values);
                        }
                        cursorJobInfo.close();

                    }
                }
                isSuccess=true;
            }


        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }
}
