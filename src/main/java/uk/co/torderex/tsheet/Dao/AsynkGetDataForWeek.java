/*
 * Syncs one timesheet week with the server and then refreshes that week's page. First, for each
 * locally stored day of the week, it pushes absence deletes, adds and updates, then job line
 * deletes and updates, then creates timesheet hours. Next it pulls holidays, the timesheet, job
 * lines and hours for the week. Each phase is checked for connectivity and has its own error
 * handling, so a failed push still lets the pull run. When offline, both phases are skipped, but
 * onPostExecute still rebuilds the local list data, notifies the week's adapter and reports true.
 */
package uk.co.torderex.tsheet.Dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import uk.co.torderex.TimesheetWeekView;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

public class AsynkGetDataForWeek extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog;
    private TSheetVWeekDetail vWeekDetail;
    private Activity activity;
    private Context context;
    private OnDownloadDataComplete onDownloadDataComplete;

    public AsynkGetDataForWeek(Context appContext, Activity activity, TSheetVWeekDetail vWeekDetail, OnDownloadDataComplete onDownloadDataComplete) {
        this.activity = activity;
        this.context = appContext;
        this.onDownloadDataComplete = onDownloadDataComplete;
        this.vWeekDetail = vWeekDetail;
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

    @Override
    protected String doInBackground(String... params) {

        try {
            if (ConnectivityDetector.isConnectingToInternet(context)) {
                SQLiteDatabase db = OpenHelper.getDataHelper(context);
                // Days are matched on the trimmed week and year of vWeekDetail.
                String query = "SELECT dayDate, day, week, year FROM TimesheetDay where week=? " +
                        "AND year=?";
                Cursor c = db.rawQuery(query, new String[]{vWeekDetail.getWeek().trim(), vWeekDetail.getYear().trim()});
                try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        UploadAbsence uploadAbsence = new UploadAbsence(context);
                        // The absence calls receive dayDate converted by
                        // MyClass.getCallFormateDate. The job line calls below receive the raw
                        // trimmed dayDate.
                        uploadAbsence.DeleteAbsence(MyClass.getCallFormateDate(c.getString(0).trim()));
                        uploadAbsence.AddAbsence(MyClass.getCallFormateDate(c.getString(0).trim()));
                        uploadAbsence.UpdateAbsence(MyClass.getCallFormateDate(c.getString(0).trim()));

                        UploadJobLine uploadJobLine = new UploadJobLine(context);
                        uploadJobLine.DeleteJobLine(c.getString(0).trim());
                        uploadJobLine.UpdateJobLine(c.getString(0).trim());

                        UploadTimesheetHour uploadTimesheetHour = new UploadTimesheetHour(context);
                        // Hours are created from the day, week and year columns, not from dayDate.
                        uploadTimesheetHour.CreateTimesheetHour(c.getString(1).trim(), c.getString(2).trim(), c.getString(3).trim());
                    } while (c.moveToNext());
                }
                } finally {
                    // The cursor is closed even when an upload call throws. The exception then
                    // reaches the outer catch and the rest of the week's days are skipped.
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Download data from server
        try {
            if (ConnectivityDetector.isConnectingToInternet(context)) {
                // The download calls run in this order against the same vWeekDetail.
                TSheetDownloadDataFromServer dataFromServer = new TSheetDownloadDataFromServer(activity, context, vWeekDetail);
                dataFromServer.getTSheetHoliday();
                dataFromServer.getTSheetTimesheet();
                dataFromServer.getTSheetJobLines();
                dataFromServer.getTSheetTimesheetHours();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is not used. onPostExecute reports success regardless.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            progressDialog.dismiss();
            // The week's rows belong to the pager's page, so they are recomputed here on the UI
            // thread, once the page exists.
            new TSheetDGetDataFromLocal().setWeekDayListData(context, vWeekDetail);
            // Joins week and year with a hyphen. The key must match one registered in
            // allListAdapter; otherwise get returns null, the call throws, and the callback is
            // skipped.
            String key = vWeekDetail.getWeek() + "-" + vWeekDetail.getYear();
            TimesheetWeekView.timesheetWeekView.allListAdapter.get(key.trim()).notifyDataSetChanged();
            onDownloadDataComplete.onDownloadData(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
