/*
 * Shows the stored details of one asset and the jobs and files linked to it. A worker thread reads
 * the "aid" and "jid" extras, loads the asset row joined with its customer, and builds an HTML
 * summary. It then messages a main-thread handler, which shows the summary, adds the tile row and
 * fills three expandable tables: attachments from Uploaded_files, open jobs from jobs and closed
 * jobs from jobsClosed. Tiles open photos, file upload after a storage permission check, or sub
 * assets. Table rows start a download or open a job screen. When no closed jobs are stored,
 * tapping that header fetches completed data from the server in UpdateJobsCompleted, then
 * relaunches this screen if closed jobs now exist.
 */
package uk.co.torderex;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.torderex.GlobalData.GlobalDownloader;

/**
 * STORAGE_PERMISSION is inherited through MenuActivity. The tile listener and
 * onRequestPermissionsResult must use that same constant so a grant is routed back to
 * startStorage.
 */
public class AssetsInfo extends MenuActivity {

    /**
     * The asset id from the "aid" extra. It is the key for the asset, attachment, open-job and
     * closed-job queries, and it is passed on to Photo, FileUpload, SubAssets and the server URLs.
     */
    private String aid;
    /**
     * Read from the "jid" extra and only passed on to SubAssets.
     */
    private String jid;
    /**
     * Set from column 4 of the asset row when the row exists, and null otherwise. It is passed to
     * SubAssets.
     */
    private String asset_name;
    /**
     * Set from column 8 of the asset row and passed to SubAssets. It stays null if no asset row
     * was found.
     */
    private String location;

    /**
     * Scrolled to the bottom whenever a section table is expanded, so the newly shown rows come
     * into view.
     */
    private ScrollView scrollView_container;
    /**
     * Receives one inflated tile per entry of the two scroll_item arrays.
     */
    private LinearLayout scroll_view;
    /**
     * Parallel to scroll_item_titles. An index here is also the tile's tag, so the order must
     * match the "0", "1" and "2" cases in setScrollItems.
     */
    private Integer[] scroll_item_images;
    private String[] scroll_item_titles;


    /**
     * HTML text of bold labels and values separated by br tags. It is built on the worker thread
     * and rendered by the handler after message 0.
     */
    private StringBuffer assetInfoData;
    private OpenHelper help;


    /** Called when the activity is first created. */
    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assets_info);
        setTitle("Asset Info");


        // Both containers are looked up before the worker thread starts. setScrollItems and the
        // section listeners use them later on the main thread.
        scrollView_container = (ScrollView) findViewById(R.id.scrollView_jobInfo);
        scroll_view = (LinearLayout) findViewById(R.id.horizontalScrollLayout);

        // Created on the main thread in onCreate, so handleMessage runs there and may touch views.
        // what 0 means the asset row was found and assetInfoData is filled. what 1 means no row
        // was found.
        final Handler progressBarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) { // success
                    // Must run only after message 0, because the tile arrays it loops over are
                    // assigned inside the worker thread.
                    setScrollItems();

                    TextView lbljobData = (TextView) findViewById(R.id.jobInfo_textview);
                    // Html.fromHtml turns the bold tags and br breaks built in the worker thread
                    // into styled lines.
                    lbljobData.setText(Html.fromHtml(assetInfoData.toString()));

                    // The three section builders query the database on the main thread and append
                    // rows. They run once per success message, so a second message would add
                    // duplicate rows.
                    setAttachments(aid);
                    setJobs(aid);
                    setJobsClosed(aid);

                } else if (msg.what == 1) { // asset info is not found
                    MyDialog myDialog = new MyDialog();
                    myDialog.activity = AssetsInfo.this;
                    myDialog.context = AssetsInfo.this;
                    myDialog.msg = "Assets info not found";
                    myDialog.title = "TordeRex";
                    Dialog dialog = myDialog.onCreateDialog(10);
                    dialog.show();
                }
            }

        };

        // Does the intent read and the query off the main thread. The fields set here (aid, jid,
        // asset_name, location, assetInfoData) are written before the message is sent. The
        // handler and the later click listeners read them only after that.
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                aid = intent.getStringExtra("aid");
                jid = intent.getStringExtra("jid");


                // Assigned here rather than as field initialisers, but always before message 0 is
                // sent, so setScrollItems never sees them null.
                scroll_item_images = new Integer[]{R.drawable.scroll_photos, R.drawable.scroll_file,
                        R.drawable.scroll_sub_assets};
                scroll_item_titles = new String[]{"Photo", "File", "Sub Assets"};


                help = new OpenHelper();
                SQLiteDatabase db = OpenHelper.getDataHelper(AssetsInfo.this);
                String query = "SELECT *,Customers.customer as customer from Assets LEFT JOIN Customers ON Assets.cid=Customers.cid where aid = ?";
                // rawQuery rejects a null bind value, so a missing "aid" extra becomes an empty
                // string. The query then only matches an asset whose aid is empty, and otherwise
                // leads to message 1.
                Cursor cursor = db.rawQuery(query, new String[]{checkNull(aid)});
                assetInfoData = new StringBuffer("");
                // Only the first matching row is used. Any further rows for the same aid are
                // ignored.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Values are read by position in the SELECT * result, so they depend on the
                    // Assets column order coming first in the join. Adding or reordering Assets
                    // columns would shift every label below.
                    assetInfoData.append("<b>Asset ID: </b>" + checkNull(cursor.getString(0)) + "<br>");
                    assetInfoData.append("<b>Asset No: </b>" + checkNull(cursor.getString(1)) + "<br>");

                    // Kept in a field as well as shown, because the sub-asset tile passes it on
                    // later.
                    asset_name = checkNull(cursor.getString(4));

                    assetInfoData.append("<b>Description: </b>" + asset_name + "<br>");
                    assetInfoData.append("<b>Assets Type: </b>" + checkNull(cursor.getString(18)) + "<br>");
                    assetInfoData.append("<b>Leg Comp: </b>" + checkNull(cursor.getString(16)) + "<br>");


                    // The customer name is looked up by the alias name instead of a position,
                    // since the join adds Customers columns after the Assets ones.
                    assetInfoData.append("<b>Customer: </b>" + checkNull(cursor.getString(cursor.getColumnIndex("customer"))) + "<br>");
                    assetInfoData.append("<b>Building: </b>" + checkNull(cursor.getString(6)) + "<br>");

                    assetInfoData.append("<b>Area: </b>" + checkNull(cursor.getString(7)) + "<br>");
                    assetInfoData.append("<b>Floor: </b>" + checkNull(cursor.getString(9)) + "<br>");


                    // Also kept in a field for the sub-asset tile.
                    location = checkNull(cursor.getString(8));
                    assetInfoData.append("<b>Location: </b>" + location + "<br>");

                    assetInfoData.append("<b>Make: </b>" + checkNull(cursor.getString(10)) + "<br>");
                    assetInfoData.append("<b>Model: </b>" + checkNull(cursor.getString(11)) + "<br>");
                    assetInfoData.append("<b>Serial Number: </b>" + checkNull(cursor.getString(12)) + "<br>");
                    assetInfoData.append("<b>Condition: </b>" + checkNull(cursor.getString(13)) + "<br>");
                    assetInfoData.append("<b>Risk: </b>" + checkNull(cursor.getString(14)) + "<br>");
                    assetInfoData.append("<b>Notes: </b>" + checkNull(cursor.getString(15)) + "<br>");

                    // The cursor is closed before the message is sent, so the handler never
                    // touches it.
                    cursor.close();
                    // Sent last, after every field and assetInfoData are complete. The handler
                    // depends on that order.
                    progressBarHandler.sendEmptyMessage(0);

                } else { // no data found
                    cursor.close();
                    progressBarHandler.sendEmptyMessage(1);
                }

            }

        });
        // Runs the load one step below normal priority so it yields to the UI thread.
        myThread.setPriority(Thread.NORM_PRIORITY - 1);
        myThread.start();
    }


    /**
     * Opens FileUpload for this asset with come_from "assets". It is reached either straight from
     * the file tile when the permission is already held, or from onRequestPermissionsResult after
     * a grant.
     */
    public void startStorage() {
        Intent i = new Intent(AssetsInfo.this, FileUpload.class);
        i.putExtra("aid", aid);
        i.putExtra("come_from","assets");
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only STORAGE_PERMISSION is handled, and only its first result is checked because a single permission
        // is requested. A denial does nothing.
        switch (requestCode) {
            case STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startStorage();
                }
                return;
            }
        }
    }


    /**
     * Maps null to an empty string and returns any other value unchanged. This keeps cursor values
     * safe to concatenate or compare, and keeps query bind arguments non-null.
     */
    String checkNull(String data) {
        if (data == null) {
            data = "";
            return data;
        } else {
            return data;
        }
    }


    /**
     * Fills the attachments table with one row per Uploaded_files entry whose as_id matches,
     * newest created first. Each row shows a short date and the original file name, and tapping a
     * row downloads that file.
     */
    void setAttachments(String aid) {
        SQLiteDatabase db = OpenHelper.getDataHelper(this);

        Cursor cursor;
        cursor = db.query("Uploaded_files", new String[]{"created", "orig_name", "fid"}, "as_id=?",
                new String[]{aid}, null, null, "created DESC");

        Date d;
        String outputTextDate;
        final TableLayout table = (TableLayout) findViewById(R.id.table_attachments);
        final Button plus_minus = (Button) findViewById(R.id.plus_attachments);
        final TextView attachment_text = (TextView) findViewById(R.id.attach_TextView22);
        // With no files, the toggle button is hidden and no click listener is set on the header,
        // so the section cannot be expanded.
        if (cursor.getCount() == 0) {
            plus_minus.setVisibility(View.GONE);
            attachment_text.setText("Attachments - Not Available");
            cursor.close();
        } else {


            plus_minus.setVisibility(View.VISIBLE);
            attachment_text.setText("Attachments");
            // The header toggles the table and the +/- label. A collapsed table becomes visible
            // and the page scrolls down.
            findViewById(R.id.RelativeLayout03).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (table.getVisibility() == View.VISIBLE) {
                        table.setVisibility(View.GONE);
                        plus_minus.setText("+");
                    } else {

                        table.setVisibility(View.VISIBLE);
                        plus_minus.setText("-");
                        // Posted so the scroll runs after the next layout pass, once the newly
                        // visible table has been measured. Scrolling at once would use the old
                        // content height.
                        scrollView_container.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });


            // Stored dates are parsed as yyyy-MM-dd HH:mm:ss and shown as dd/MM/yy. A null value
            // becomes an empty string, fails to parse, and leaves the date cell blank.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cursor.moveToFirst();
            do {
                TableRow tr = new TableRow(this);

                TextView t1 = new TextView(this);
                // Each new cell copies the layout params of a template cell in the layout, so
                // columns line up with the header.
                t1.setLayoutParams(findViewById(R.id.tr_dt_attachment).getLayoutParams());
                try {
                    d = format.parse(checkNull(cursor.getString(0)));
                    DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
                    outputTextDate = outputFormat.format(d);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    outputTextDate = "";
                }
                t1.setText(outputTextDate);
                t1.setTextColor(Color.BLACK);

                // Declared final so the row's click listener can capture this row's values.
                final String fileName = checkNull(cursor.getString(1));
                final String fid = checkNull(cursor.getString(2));

                TextView t2 = new TextView(this);
                t2.setLayoutParams(findViewById(R.id.tr_fname_attachment).getLayoutParams());
                t2.setText("" + fileName);
                t2.setTextColor(Color.BLACK);

                tr.addView(t1);
                tr.addView(t2);
                tr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The local file name joins fid and the original name with an underscore.
                        // For fid 7 and "a.pdf" it becomes "7_a.pdf", so files with equal names
                        // stay distinct.
                        GlobalDownloader downloader = new GlobalDownloader(AssetsInfo.this,
                                AssetsInfo.this, fid + "_" + fileName, fid);
                        downloader.execute();
                    }
                });
                table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT));
            } while (cursor.moveToNext());
            cursor.close();
        }
    }


    /**
     * Fills the open-jobs table with jid, stt and due date for each jobs row of this asset. The
     * due date turns red when the query's isRed column is Y, and tapping a row opens JobInfo for
     * that job.
     */
    void setJobs(String aid) {
        SQLiteDatabase db = OpenHelper.getDataHelper(this);

        // isRed is Y only when date_due_comp is before today, eng_complete is the empty string,
        // and either eng_on_site is empty or the due date is past. That due date is date_due_comp
        // when not null, else date_due. A NULL eng_complete does not equal '' and NULL date
        // comparisons are not true, so such rows get N.
        String query = "SELECT jid,stt,date_due ," +
        "CASE WHEN date(date_due_comp) < date('now') AND jobs.eng_complete='' AND ( jobs.eng_on_site = ''  OR  CASE WHEN jobs.date_due_comp IS NOT NULL Then date(date_due_comp) < date('now') ELSE date(date_due) < date('now') END) THEN 'Y' ELSE 'N' END as isRed" +
        " FROM jobs where aid = ?";


        Cursor cursor = db.rawQuery(query, new String[]{checkNull(aid)});

        final TableLayout table = (TableLayout) findViewById(R.id.table_call);
        final Button plus_minus = (Button) findViewById(R.id.plus_call);
        final TextView call_history_text = (TextView) findViewById(R.id.call_TextView18);
        // No jobs means the header shows "Not Available", the toggle is hidden and no header
        // listener is set.
        if (cursor.getCount() == 0) {
            plus_minus.setVisibility(View.GONE);
            call_history_text.setText("Open Jobs for this Asset - Not Available");
            cursor.close();
        } else {
            call_history_text.setText("Open Jobs for this Asset");
            plus_minus.setVisibility(View.VISIBLE);

            findViewById(R.id.RelativeLayout02).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (table.getVisibility() == View.VISIBLE) {
                        table.setVisibility(View.GONE);
                        plus_minus.setText("+");
                    } else {

                        table.setVisibility(View.VISIBLE);
                        plus_minus.setText("-");
                        scrollView_container.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });


            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cursor.moveToFirst();
            do {
                TableRow tr = new TableRow(this);


                TextView t3 = new TextView(this);
                t3.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
                String outputTextDate;
                Date d = null;
                try {
                    // Column 2 is date_due. It uses the same parse and reformat as attachments,
                    // and a blank cell results when it does not parse.
                    d = format.parse(checkNull(cursor.getString(2)));
                    DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
                    outputTextDate = outputFormat.format(d);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    outputTextDate = "";
                }
                t3.setText(outputTextDate);
                // Column 3 is the isRed flag. checkNull prevents a null from throwing on
                // equalsIgnoreCase, and any value other than y or Y leaves the date black.
                if(checkNull(cursor.getString(3)).equalsIgnoreCase("Y"))
                {
                    t3.setTextColor(Color.RED);
                }
                else{
                    t3.setTextColor(Color.BLACK);
                }



                TextView t1 = new TextView(this);
                t1.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());

                String jid = checkNull(cursor.getString(0));
                t1.setText(jid);
                t1.setTextColor(Color.BLACK);

                TextView t2 = new TextView(this);
                t2.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
                t2.setText("" + checkNull(cursor.getString(1)));
                t2.setTextColor(Color.BLACK);

                // Cells are added as jid, status, date. The template params above set their
                // widths.
                tr.addView(t1);
                tr.addView(t2);
                tr.addView(t3);

                // The tag carries this row's jid to the shared-style listener, which reads it back
                // from the clicked view.
                tr.setTag("" + jid);
                tr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CLEAR_TOP brings back an existing JobInfo in the task instead of
                        // stacking another one.
                        Intent i = new Intent(AssetsInfo.this, JobInfo.class).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        i.putExtra("jid", v.getTag().toString());
                        startActivity(i);

                    }
                });
                table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            } while (cursor.moveToNext());
            cursor.close();
        }


    }

    /**
     * Fills the closed-jobs table with jid and date_due from jobsClosed, sorted by date_due
     * ascending. Its header either toggles the table or, when nothing is stored, starts a server
     * refresh.
     */
    void setJobsClosed(final String aid) {
        final SQLiteDatabase db = OpenHelper.getDataHelper(this);

        final Cursor cursor = db.query("jobsClosed", new String[]{"jid", "stt", "date_due"}, "aid=?",
                new String[]{aid}, null, null, "date_due ");

        final TableLayout table = (TableLayout) findViewById(R.id.table_jobsCompleted);
        // The count is captured once when the listener is created. A later download does not
        // update it; the relaunch in onPostExecute rebuilds the screen instead.
        int count = cursor.getCount();

        findViewById(R.id.rlJobsCompleted).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count == 0) {
                    // nothing stored locally: fetch completed jobs from the server
                    refreshJobsCompletedCall(null);

                } else {
                    // Unlike the other two sections there is no +/- button here; only the table
                    // visibility changes.
                    if (table.getVisibility() == View.VISIBLE) {
                        table.setVisibility(View.GONE);
                    } else {
                        table.setVisibility(View.VISIBLE);
                        scrollView_container.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            }
        });

        // With no rows only the cursor is closed. The table stays empty and the header listener
        // above handles the refresh.
        if (count == 0) {
            cursor.close();
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cursor.moveToFirst();
            do {
                TableRow tr = new TableRow(this);


                TextView t3 = new TextView(this);
                t3.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
                String outputTextDate;
                Date d = null;
                try {
                    d = format.parse(checkNull(cursor.getString(2)));
                    DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
                    outputTextDate = outputFormat.format(d);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    outputTextDate = "";
                }
                t3.setText(outputTextDate);
                t3.setTextColor(Color.BLACK);

                TextView t1 = new TextView(this);
                t1.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());

                String jid = checkNull(cursor.getString(0));
                t1.setText(jid);
                t1.setTextColor(Color.BLACK);

                // Only the job id and date are shown for closed jobs; stt is queried but not
                // displayed.
                tr.addView(t1);
                tr.addView(t3);

                tr.setTag("" + jid);
                tr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closed jobs open in JobInfoClosed, with the jid taken from the row tag.
                        Intent i = new Intent(AssetsInfo.this, JobInfoClosed.class).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        i.putExtra("jid", v.getTag().toString());
                        startActivity(i);
                    }
                });
                table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            } while (cursor.moveToNext());
            cursor.close();
        }
    }


    /**
     * Inflates one tile per index of the image and title arrays. Each tile is tagged with its
     * index as a string, and a single listener per tile dispatches on that tag.
     */
    void setScrollItems() {
        LayoutInflater infalt = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < scroll_item_images.length; i++) {
            View scrollItem = infalt.inflate(R.layout.style_scroll_item, null);
            TextView t = (TextView) scrollItem.findViewById(R.id.scroll_textView);
            t.setText(scroll_item_titles[i]);
            ImageView img = (ImageView) scrollItem.findViewById(R.id.sroll_imageView);
            img.setImageResource(scroll_item_images[i]);
            // The tag string "0", "1" or "2" is what the click handler compares against, so it
            // must follow the array order.
            scrollItem.setTag("" + i);
            scroll_view.addView(scrollItem);

            scrollItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = v.getTag().toString();
                    // Tag "0" is the first array entry and opens Photo for this asset.
                    if (id.equals("0")) { //photo
                        Intent i = new Intent(AssetsInfo.this, Photo.class);
                        i.putExtra("aid", aid);
                        startActivity(i);
                    } else if(id.equals("1")){ //file
                        // The file tile needs WRITE_EXTERNAL_STORAGE. When the rationale flag is
                        // set, a short note is shown and the request is made again. A grant arrives
                        // later through onRequestPermissionsResult.
                        if(ContextCompat.checkSelfPermission(AssetsInfo.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(AssetsInfo.this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                Toast.makeText(AssetsInfo.this, "Storage permission is needed to open files.", Toast.LENGTH_SHORT).show();

                            // Request code STORAGE_PERMISSION must match the case in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(AssetsInfo.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
                        } else {
                            // Permission already granted, so the upload screen opens at once
                            // without a request round trip.
                            startStorage();
                        }
                    }
                    else if (id.equals("2")) {    //sub asset
                        // Tag "2" passes both ids plus the location and name read from the asset
                        // row. Those two are null if the asset was not found.
                        Intent i = new Intent(AssetsInfo.this, SubAssets.class);
                        i.putExtra("jid", jid);
                        i.putExtra("aid", aid);
                        i.putExtra("location", location);
                        i.putExtra("asset_name", asset_name);
                        startActivity(i);
                    }
                }
            });
        }
    }


    /**
     * Shows a "No Internet Connection." dialog when MyClass reports no connection. Otherwise it
     * starts a new UpdateJobsCompleted. The view argument is not used, and the closed-jobs header
     * passes null.
     */
    public void refreshJobsCompletedCall(View view) {
        if (!new MyClass().isConnected(this)) {
            MyDialog md = new MyDialog();
            md.activity = this;
            md.context = this;
            md.title = "TordeRex";
            md.msg = "No Internet Connection.";
            Dialog d = md.onCreateDialog(0);
            d.show();
        } else {

            new UpdateJobsCompleted().execute();
        }
    }

    /**
     * Downloads completed jobs, job lines and uploaded files for this asset one after another in
     * the background. On the main thread it then checks whether jobsClosed now has rows for the
     * asset.
     */
    public class UpdateJobsCompleted extends AsyncTask<String, String, String> {
        /**
         * Reused for each of the three requests in turn.
         */
        String url;
        ProgressDialog progressDialog;
        /**
         * Set only through the progress dialog's cancel path and read in onPostExecute.
         */
        boolean isCanceled = false;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable, so back or an outside tap triggers the
            // cancel listener below.
            progressDialog = ProgressDialog.show(AssetsInfo.this, "", "Please Wait...",
                    true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Calling onCancelled directly does not cancel the AsyncTask. The downloads
                    // keep running and onPostExecute still runs, but the flag set there makes it
                    // skip the re-query.
                    onCancelled();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {


            //======================> Jobs - Completed Jobs
            url = new MyClass().getBaseUrl(getApplicationContext())
                    + "/app-api/get-info.php?qd=Get&lat=" + MyClass.lat + "&lon="
                    + MyClass.lon + "&uid="
                    + new MyClass().getUserId(getApplicationContext())
                    + "&DataTable=Jobs&complete=1&aid=" + aid+"&token="+MyClass.getToken(AssetsInfo.this);

            // Each URL has the form base + /app-api/get-info.php with qd, lat, lon, uid,
            // DataTable, complete=1, aid and token. Before logging, the token value is masked up
            // to the next ampersand, so "…&token=abc" is logged as "…&token=***".
            Log.e("url", ">>" + url.replaceAll("token=[^&]*", "token=***"));
            UpdateDb updateDb = new UpdateDb();
            // Each table is fetched through the same UpdateDb instance with a per-request code.
            // The calls run in order on this background thread, so jobs are downloaded before job
            // lines and uploaded files.
            updateDb.download(AssetsInfo.this, url, 14, AssetsInfo.this, null);

            //======================> JOB Lines - Completed Jobs Lines

            url = new MyClass().getBaseUrl(getApplicationContext())
                    + "/app-api/get-info.php?qd=Get&lat=" + MyClass.lat + "&lon="
                    + MyClass.lon + "&uid="
                    + new MyClass().getUserId(getApplicationContext())
                    + "&DataTable=job_lines&complete=1&aid=" + aid+"&token="+MyClass.getToken(AssetsInfo.this);

            Log.e("url", ">>" + url.replaceAll("token=[^&]*", "token=***"));

            updateDb.download(AssetsInfo.this, url, 2, AssetsInfo.this, null);

            // ==> Uploaded files
            url = new MyClass().getBaseUrl(getApplicationContext())
                    + "/app-api/get-info.php?qd=Get&lat=" + MyClass.lat + "&lon="
                    + MyClass.lon + "&uid="
                    + new MyClass().getUserId(getApplicationContext())
                    + "&DataTable=uploaded_files&complete=1&aid=" + aid+"&token="+MyClass.getToken(AssetsInfo.this);

            Log.e("url", ">>" + url.replaceAll("token=[^&]*", "token=***"));
            updateDb.download(AssetsInfo.this, url, 2, AssetsInfo.this, null);


            // The result is not used; onPostExecute re-reads the database instead.
            return null;
        }


        @Override
        protected void onCancelled() {
            // Records the cancel so onPostExecute leaves the screen as it is after the work
            // finishes.
            isCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed whether or not the user cancelled.
                progressDialog.dismiss();
                if (!isCanceled) {
                    SQLiteDatabase db = OpenHelper.getDataHelper(AssetsInfo.this);
                    // This is the same query as setJobsClosed, run again after the downloads to
                    // see whether any closed jobs were stored.
                    final Cursor cursor = db.query("jobsClosed", new String[]{"jid", "stt", "date_due"}, "aid=?",
                            new String[]{aid}, null, null, "date_due ");

                    try {

                        if (cursor.getCount() > 0) {
                            {
                                // Relaunching with CLEAR_TOP rebuilds the screen so setJobsClosed
                                // sees the new rows. Only aid is passed, so jid is null in the new
                                // instance.
                                Intent i = new Intent(AssetsInfo.this, AssetsInfo.class).setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("aid", aid);
                                startActivity(i);
                            }

                        } else {
                            // The downloads finished but stored no closed jobs for this asset, so
                            // the screen is left unchanged.
                            Toast.makeText(AssetsInfo.this, "No Job History found.", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        // The cursor is closed even if starting the activity or showing the toast
                        // throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }


                }
            } catch (Exception e) {
                // Any exception from dismissing, querying or relaunching is printed and swallowed
                // here rather than propagated.
                e.printStackTrace();
            }
        }
    }

}
