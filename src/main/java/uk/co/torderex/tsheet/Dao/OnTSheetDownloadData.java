/*
 * Contract for storing parsed server JSON locally. It covers timesheets, job info, hours, modules,
 * holidays and job lines. Each method takes a context and the reply object and returns a boolean
 * outcome.
 */
package uk.co.torderex.tsheet.Dao;

import android.content.Context;

import org.json.JSONObject;

public interface OnTSheetDownloadData {
    public boolean setTimesheet(Context context, JSONObject jSONObject);

    public boolean setJobInfo(Context context, JSONObject jSONObject);

    public boolean setHours(Context context, JSONObject jSONObject);

    public boolean setModule(Context context, JSONObject jSONObject);

    public boolean setHoliday(Context context, JSONObject jSONObject);

    public boolean setJobLines(Context context, JSONObject jSONObject);
}
