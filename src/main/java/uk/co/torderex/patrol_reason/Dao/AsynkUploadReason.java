/*
 * Uploads pending work for missed patrols in a fixed order: job data, patrol schedule points,
 * images for the jobs listed in Job_patrol_missed, and finally the missed-patrol reasons. A
 * non-cancellable progress dialog stays up for the whole run. onPreExecute shows the dialog on the
 * UI thread, doInBackground runs every upload step in sequence, and onPostExecute dismisses the
 * dialog and reports to the callback. The result string is "true" or "false" from the reason
 * upload, or null when any step throws.
 */
package uk.co.torderex.patrol_reason.Dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.torderex.common.OpenHelper;

import uk.co.torderex.UploadDataClass;
import uk.co.torderex.tsheet.Dao.OnDownloadDataComplete;

public class AsynkUploadReason extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    private OnDownloadDataComplete onDownloadDataComplete;

    public AsynkUploadReason(Context appContext, Activity activity, OnDownloadDataComplete onDownloadDataComplete) {
        this.activity = activity;
        this.context = appContext;
        this.onDownloadDataComplete = onDownloadDataComplete;

    }

    @Override
    protected void onPreExecute() {
        try {
            // If the dialog cannot be shown, the exception is swallowed and the task still runs,
            // but the dismiss in onPostExecute then fails.
            progressDialog = ProgressDialog.show(this.context, "", "Please wait...", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            UploadDataClass uploadDataClass = new UploadDataClass(context);
            uploadDataClass.startJobsUpload(context, "1");
            uploadDataClass.jobPatrolSchedulePointsUpload(context);
            StringBuilder jids = new StringBuilder();
            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            // Column 0 of each row is the job id, e.g. rows 12 and 15 give "12,15".
            Cursor c = db.rawQuery("SELECT * FROM Job_patrol_missed", null);
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        // A comma is added only when the builder already has text, so the list has
                        // no leading comma.
                        if (jids.toString().length() > 0) {
                            jids.append("," + c.getString(0));
                        } else {
                            jids.append(c.getString(0));
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null)
                    c.close();
            }
            // The ids go into the clause unquoted, so this gives " AND jid in (12,15)" for the
            // example above.
            String query = " AND jid in (" + jids.toString().trim() + ")";
            uploadDataClass.imagesUpload(context, query);


            UploadReason uploadReason = new UploadReason(context);
            // Runs after the image upload because the reason upload deletes each Job_patrol_missed
            // row that the server accepts.
            boolean isUploaded = uploadReason.uploadPatrolReason();
            Log.e("isUploaded", ">> " + isUploaded);
            return String.valueOf(isUploaded);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, and the callback treats it as a failure.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // If the dialog is null, this throws and the callback is never invoked.
            progressDialog.dismiss();
            // Reports true only when every step completed and the reason upload succeeded.
            onDownloadDataComplete.onDownloadData("true".equals(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
