/*
 * Lets a user log a new job from local SQLite data, either on its own or for an audit question
 * passed in through the launching intent. Cascading spinners are filled from the database: job
 * group, then sub group, then child sub group, and customer, which in turn fills priority,
 * service, building and asset. Each spinner is backed by a list of string rows whose index matches
 * the spinner position. Listeners store the chosen ids in strJgid, strCbid and strAid. Photos from
 * the camera, the gallery or the audit question are written to an Images table and listed as
 * attachments. The create button validates the form, inserts a NewJobs row and, for an own job
 * that needs no approval, also a jobs row keyed "NEW_JOB_<jid>".
 */
package uk.co.torderex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;
import com.torderex.common.SpinnerDropDownAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.torderex.Dao.AuditsDLocQuestions;

public class LogJob  extends MenuActivity{

    /**
     * Request codes for the gallery and camera activities. They differ from BARCODE_SCANNER_RESULT
     * (0), so onActivityResult can tell the three results apart.
     */
    private static final int PICTURE_GALLERY_RESULT = 14;
    private static final int PICTURE_RESULT = 13;
    private EditText description_edittext;
    /**
     * Service rows [sid, name, require_asset]. Row 0 is the own-job entry built in
     * setServiceSpinner, and its sid is "0".
     */
    private ArrayList<ArrayList<String>> sid;
    /**
     * Top-level job groups as [jgpid, descr, iid]. Row 0 is a two-entry "none selected"
     * placeholder, so get(2) is only read for positions above 0.
     */
    private ArrayList<ArrayList<String>> jgid;
    //Buildings,assets
    private ArrayList<ArrayList<String>> cbid;
    /**
     * Asset rows [aid, descr] for the selected customer and service. Row 0 is the "0" / "none
     * selected" placeholder.
     */
    private ArrayList<ArrayList<String>> aid;
    /**
     * iid of the deepest job group level the user has picked. The three group listeners overwrite
     * it, setPrioritySpinner reads it, and it is saved as NewJobs.jgid. It stays "" until a group
     * is chosen.
     */
    private String strJgid;

    /**
     * Holds the text of the last barcode scan. The create handler treats the text "none selected"
     * as no barcode.
     */
    private EditText location_barcode;
    private EditText location_text;
    private static final int BARCODE_SCANNER_RESULT = 0;
    /**
     * Customer rows [cid, customer], or a single "0" / "No Customer Available" row when the table
     * is empty. It stays null until the customer section of onCreate runs, and the job group
     * listeners test for that.
     */
    private ArrayList<ArrayList<String>> cid;
    /**
     * Priority rows [priid, priority], rebuilt on each setPrioritySpinner call, with a "none
     * selected" placeholder at row 0.
     */
    private ArrayList<ArrayList<String>> priid;
    private MyDialog myDialog;
    private Dialog dialog;
    /**
     * Child sub groups of the selected sub group, with the same row shape and placeholder as jgid.
     */
    private ArrayList<ArrayList<String>> childsubjgid;
    private ArrayAdapter<String> child_sub_job_group_adapter;
    private Spinner child_sub_job_spinner;
    private ArrayAdapter<String> sub_job_group_adapter;
    /**
     * Scratch rows used while building the sub group lists. The sub group listener declares its
     * own local data_2, so this field is only used during onCreate.
     */
    private ArrayList<String> data_1;
    private ArrayList<String> data_2;
    private ArrayList<ArrayList<String>> subjgid;
    private Spinner sub_job_spinner;
    private Spinner job_group_spinner;
    private SQLiteDatabase db;
    private MyClass myClass;
    /**
     * Attachments in order, as [date, file name]. Each file name is also the title of a row in the
     * Images table.
     */
    private ArrayList<ArrayList<String>> Images;
    /**
     * Set once a job has been inserted. While it is false, onDestroy deletes this screen's Images
     * rows.
     */
    private boolean image_flag;

    private Spinner priority_spinner;
    private Spinner customer_spinner;
    private Spinner service_spinner;
    /**
     * Building and asset pickers, kept inside table rows that stay hidden until the selected
     * customer or service has data for them.
     */
    private Spinner spBuilding; //Add building
    private Spinner spAssets;
    private TableRow trBuilding;
    private TableRow trAssets;
    private ScrollView scrollView_container;

    // Top Bar
    private TableRow top_tr;
    // Attachment Parameter
    private LinearLayout.LayoutParams date_parameter;
    private LinearLayout.LayoutParams file_parameter;

    // Condition Variable
    private String approval;

    // Audit question the job is logged for
    private String auditId ="";
    /**
     * Audit context from the intent extras. It stays "" unless the launching intent supplies it.
     */
    private String locationId = "";
    private String questionId = "";
    /**
     * Comma-separated image file paths from the audit question. It is read only when isForAudit is
     * true, and the text "null" is treated as no attachments.
     */
    private String questionAttach;
    private String auditCid = "";
    private String questionNotes ="";
    /**
     * True only when auditId, locationId and questionId are all non-empty. It switches on the
     * description prefill, the audit attachments, the customer preselection and the audit link
     * made after creation.
     */
    private boolean isForAudit = false;

    private TableRow trSubJob;
    private TableRow trChildSubJob;
    /**
     * Selected asset id. setAssetsSpinner resets it to null, sets it to "0" when no assets match,
     * and the asset listener sets it to the chosen row's id, which is "0" for the placeholder.
     */
    private String strAid;
    /**
     * Selected building id, or "" when the customer has no buildings. It is saved as NewJobs.cbid.
     */
    private String strCbid;
    /**
     * iid values of the chosen group and sub group, used as the jgpid filter when loading the next
     * level down.
     */
    private String strJob_jgpid;
    private String strSubJob_jgpid;
    /**
     * Builds the whole screen in dependency order: read the audit extras, import the audit images,
     * set up the three job group levels, then customers. Choosing a customer fills priority,
     * service, building and asset, so the create handler depends on that listener having run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("Log a Job");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_a_job);

        Images = new ArrayList<>();
        myClass = new MyClass();
        myDialog = new MyDialog();
        // MyDialog takes its activity, context, title and later msg as fields that are set before
        // onCreateDialog(0) is called.
        myDialog.activity = this;
        myDialog.context = this;
        myDialog.title = "TordeRex";
        // Default approval flag. The create handler replaces it with the selected customer's
        // apprjid_reqd value when that customer row exists.
        approval = "N";
        strJgid = "";
        image_flag = false;
        isForAudit = false;
        // When the intent has no extras, or any of the first four keys is missing, getString gives
        // null and trim throws. The catch then leaves the remaining audit fields at "" and
        // isForAudit false, so a plain launch works.
        try {
            Intent intent = getIntent();
            auditId = intent.getExtras().getString("auditId").trim();
            locationId = intent.getExtras().getString("locationId").trim();
            questionId = intent.getExtras().getString("questionId").trim();
            questionNotes = intent.getExtras().getString("questionNotes").trim();

            // All three ids must be present before the optional attachment and customer extras are
            // read.
            if(!auditId.equals("") && !locationId.equals("")  && !questionId.equals("") ){
                isForAudit = true;
                questionAttach = intent.getExtras().getString("questionAttach").trim();
                auditCid = intent.getExtras().getString("auditCid").trim();
            }
        }catch (Exception e){
            e.printStackTrace();
        }



        // The two template views' layout params are kept for the attachment rows that
        // setAttachments generates. top_tr is the header row that is re-added on each rebuild.
        date_parameter =(LinearLayout.LayoutParams) findViewById(R.id.tr_dt_attachment).getLayoutParams();
        file_parameter =(LinearLayout.LayoutParams) findViewById(R.id.tr_fname_attachment).getLayoutParams();
        top_tr = (TableRow) findViewById(R.id.TableRow02);
        description_edittext = (EditText) findViewById(R.id.editText1);
        location_text = (EditText) findViewById(R.id.EditText01);
        location_barcode = (EditText) findViewById(R.id.editText2);
        scrollView_container = (ScrollView) findViewById(R.id.scrollView1);

        // For an audit job the description starts with the question's notes.
        if(isForAudit){
            description_edittext.setText(questionNotes);
        }

        trAssets=(TableRow) findViewById(R.id.trAssets);
        trSubJob=(TableRow) findViewById(R.id.TableRowSubJob);
        trChildSubJob=(TableRow) findViewById(R.id.TableRowChildSubJob);
        trBuilding=(TableRow) findViewById(R.id.trBuilding);
        // Lower group levels, building and assets start hidden and disabled. The listeners reveal
        // them only when the database has rows for the current choice.
        trChildSubJob.setVisibility(View.GONE);
        trSubJob.setVisibility(View.GONE);
        trBuilding.setVisibility(View.GONE);
        trAssets.setVisibility(View.GONE);
        child_sub_job_spinner=(Spinner) findViewById(R.id.SpinnerChildSubJob);
        sub_job_spinner=(Spinner) findViewById(R.id.SpinnerSubJob);
        spBuilding = (Spinner) findViewById(R.id.spBuilding);
        spAssets= (Spinner) findViewById(R.id.spAssets);
        sub_job_spinner.setEnabled(false);
        child_sub_job_spinner.setEnabled(false);


        Button create_job_btn = (Button) findViewById(R.id.button1);
        try {
            // Imports each audit image path. The outer try also catches a null questionAttach, and
            // the inner try lets one unreadable file fail without stopping the others.
            if (isForAudit && !questionAttach.trim().equals("") && !questionAttach.trim().equals("null")) {
                // The loop variable shadows the field, so inside the loop questionAttach is one
                // path, while this.questionAttach is the whole comma list.
                for (String questionAttach : this.questionAttach.split(","))
                try {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // Decodes at a quarter of each side to bound memory. Example: a 6000x4000
                    // photo decodes to 1500x1000.
                    option.inSampleSize = 4;
                    Bitmap bm = BitmapFactory.decodeFile(questionAttach, option);
                    int h = bm.getHeight();
                    int w = bm.getWidth();
                    // Caps the width at 1000 and keeps the aspect ratio with integer division.
                    // Example: 1500x1000 gives h = 1000*1000/1500 = 666, so the result is
                    // 1000x666.
                    if (w > 1000) {
                        h = (1000 * h) / w;
                        w = 1000;
                        bm = Bitmap.createScaledBitmap(bm, w, h, true);
                    }
                    // Keeps the text after the last "/" as the attachment name. A path without "/"
                    // gives lastIndexOf -1, so the whole string is used.
                    String filename = questionAttach.substring(questionAttach.lastIndexOf("/") + 1);
                    saveImage(bm, filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }}catch (Exception e){
                e.printStackTrace();
        }
        // Renders the attachment table once, even when empty, so the "Not Available" label shows
        // before any photo is taken.
        setAttachments();

        //Job Group
        job_group_spinner = (Spinner) findViewById(R.id.Spinner02);
        // Loads only root groups (jgpid "0") in description order, leaving out the listed
        // descriptions.
        db = OpenHelper.getDataHelper(getApplicationContext());
        Cursor cursor = db.rawQuery("SELECT \"jgpid\", \"descr\", \"iid\" FROM job_groups " +
                " where jgpid=\"0\" and descr " +
                "not in (\n" +
                "\"Official Complaint\", \n" +
                "\"Late or no show\", \n" +
                "\"Poor communication\",  \n" +
                "\"Wrong skills for issue type\",  \n" +
                "\"Left mess/untidy\",  \n" +
                "\"Unsatisfactory standard of work\",  \n" +
                "\"Disruptive behaviour\",  \n" +
                "\"Parking in the wrong place\",  \n" +
                "\"Incorrect permissions/no RAMS\",  \n" +
                "\"Rude to occupier\") " +
                "order by descr", null);
        // The placeholder goes first, so spinner position 0 means nothing chosen and position i
        // maps to jgid.get(i).
        jgid = new ArrayList<ArrayList<String>>();
        ArrayList<String> data = new ArrayList<String>();
        data.add("0");
        data.add("none selected");
        jgid.add(data);
        try {
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                do {
                    data = new ArrayList<String>();
                    data.add(myClass.checkNull(cursor.getString(0)));//jgpid
                    data.add(myClass.checkNull(cursor.getString(1))); //description
                    data.add(myClass.checkNull(cursor.getString(2))); //iid
                    jgid.add(data);
                }while(cursor.moveToNext());
            }
        }finally {
            if(cursor != null)
                cursor.close();
        }

        // The labels array is built in list order, so spinner positions and list indices stay the
        // same.
        String [] description = new String[jgid.size()];
        for(int i=0;i<jgid.size();i++){
            description[i] = jgid.get(i).get(1);
        }
        ArrayAdapter<String> job_group_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, description);
        job_group_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        job_group_spinner.setAdapter(job_group_adapter);

        // On a real group, loads its children (rows whose jgpid equals the group's iid) into the
        // sub group spinner and shows both lower rows. With no children, or on the placeholder,
        // both lower levels are hidden, disabled and reset to 0.
        job_group_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                if(arg2 != 0){
                    strJob_jgpid = jgid.get(arg2).get(2);
                    db = OpenHelper.getDataHelper(getApplicationContext());
                    // The id is joined straight into the selection text, and the results are
                    // ordered by descr.
                    Cursor cursor = db.query("job_groups", new String[] { "jgpid", "descr", "iid" }, "jgpid="+strJob_jgpid, null, null, null, "descr");
                    subjgid = new ArrayList<ArrayList<String>>();
                    data_1 = new ArrayList<String>();
                    data_1.add("0");
                    data_1.add("none selected");
                    subjgid.add(data_1);
                    boolean moveToNext;
                    try {
                        if (cursor.getCount() > 0) {
                            // The child row is shown here too, but its spinner still holds
                            // whatever it had until a sub group is chosen.
                            trChildSubJob.setVisibility(View.VISIBLE);
                            trSubJob.setVisibility(View.VISIBLE);
                            sub_job_spinner.setEnabled(true);
                            child_sub_job_spinner.setEnabled(true);
                            cursor.moveToFirst();
                            do {
                                data_1 = new ArrayList<String>();
                                data_1.add(myClass.checkNull(cursor.getString(0)));//jgpid
                                data_1.add(myClass.checkNull(cursor.getString(1))); //description
                                data_1.add(myClass.checkNull(cursor.getString(2))); //iid
                                subjgid.add(data_1);
                                moveToNext = cursor.moveToNext();
                            } while (moveToNext);
                        } else {
                            trChildSubJob.setVisibility(View.GONE);
                            trSubJob.setVisibility(View.GONE);
                            sub_job_spinner.setEnabled(false);
                            child_sub_job_spinner.setEnabled(false);
                            // Resetting to position 0 matters because the create handler only
                            // checks a level while its spinner is enabled.
                            sub_job_spinner.setSelection(0);
                            child_sub_job_spinner.setSelection(0);
                        }
                    }finally {
                        if(cursor != null)
                            cursor.close();
                    }

                    String [] description = new String[subjgid.size()];
                    for(int i=0;i<subjgid.size();i++){
                        description[i] = subjgid.get(i).get(1);
                    }
                    // A new adapter replaces the sub group list each time the group changes.
                    sub_job_group_adapter = new ArrayAdapter<String>(LogJob.this, android.R.layout.simple_spinner_item, description);
                    sub_job_group_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sub_job_spinner.setAdapter(sub_job_group_adapter);
                }
                else
                {
                    trChildSubJob.setVisibility(View.GONE);
                    trSubJob.setVisibility(View.GONE);
                    sub_job_spinner.setEnabled(false);
                    child_sub_job_spinner.setEnabled(false);
                    sub_job_spinner.setSelection(0);
                    child_sub_job_spinner.setSelection(0);
                }
                // cid is assigned further down onCreate, so the guard skips the priority refresh
                // until customers are loaded. Choosing the placeholder leaves strJgid at its
                // previous value.
                if(cid != null) {
                    if(arg2 != 0){
                        strJgid = jgid.get(arg2).get(2); //iid
                    }
                    // Priorities are rebuilt because the highlighted entries depend on strJgid.
                    setPrioritySpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Gives the sub group spinner a lone placeholder so it has an adapter before any group is
        // chosen.
        subjgid = new ArrayList<ArrayList<String>>();
        data_1 = new ArrayList<String>();
        data_1.add("0");
        data_1.add("none selected");
        subjgid.add(data_1);
        String [] description_1 = new String[subjgid.size()];
        for(int i=0;i<subjgid.size();i++){
            description_1[i] = subjgid.get(i).get(1);
        }
        sub_job_group_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, description_1);
        sub_job_group_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sub_job_spinner.setAdapter(sub_job_group_adapter);

        // Works like the group listener one level down. A real sub group loads its children into
        // the child spinner, and the placeholder hides and resets that level.
        sub_job_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                if(arg2 != 0){
                    strSubJob_jgpid = subjgid.get(arg2).get(2);
                    db = OpenHelper.getDataHelper(getApplicationContext());
                    // strSubJob_jgpid is the chosen sub group's iid, used as the parent filter for
                    // the child level.
                    Cursor cursor = db.query("job_groups", new String[] { "jgpid", "descr", "iid" }, "jgpid="+strSubJob_jgpid, null, null, null, "descr");
                    childsubjgid = new ArrayList<ArrayList<String>>();
                    // A local variable that hides the data_2 field, so the rows built here never
                    // touch the field.
                    ArrayList<String> data_2 = new ArrayList<String>();
                    data_2.add("0");
                    data_2.add("none selected");
                    childsubjgid.add(data_2);
                    boolean moveToNext;
                    try {
                        if (cursor.getCount() > 0) {
                            trChildSubJob.setVisibility(View.VISIBLE);
                            child_sub_job_spinner.setEnabled(true);
                            cursor.moveToFirst();
                            do {
                                data_2 = new ArrayList<String>();
                                data_2.add(myClass.checkNull(cursor.getString(0)));//jgpid
                                data_2.add(myClass.checkNull(cursor.getString(1))); //description
                                data_2.add(myClass.checkNull(cursor.getString(2))); //iid
                                childsubjgid.add(data_2);
                                moveToNext = cursor.moveToNext();
                            } while (moveToNext);
                        } else {
                            trChildSubJob.setVisibility(View.GONE);
                            child_sub_job_spinner.setEnabled(false);
                            child_sub_job_spinner.setSelection(0);
                        }
                    }
                    finally {
                        if(cursor != null)
                            cursor.close();
                    }
                    
                    String [] description = new String[childsubjgid.size()];
                    for(int i=0;i<childsubjgid.size();i++){
                        description[i] = childsubjgid.get(i).get(1);
                    }
                    child_sub_job_group_adapter = new ArrayAdapter<String>(LogJob.this, android.R.layout.simple_spinner_item, description);
                    child_sub_job_group_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    child_sub_job_spinner.setAdapter(child_sub_job_group_adapter);
                }
                else
                {
                    trChildSubJob.setVisibility(View.GONE);
                    child_sub_job_spinner.setEnabled(false);
                    child_sub_job_spinner.setSelection(0);
                }
                if(cid != null) {
                    if(arg2 != 0){
                        // Overwrites strJgid with the sub group's iid, so the deepest level chosen
                        // so far is the one saved.
                        strJgid = subjgid.get(arg2).get(2); //iid
                    }
                    setPrioritySpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The child spinner also starts with just the placeholder.
        childsubjgid = new ArrayList<ArrayList<String>>();
        data_2 = new ArrayList<String>();
        data_2.add("0");
        data_2.add("none selected");
        childsubjgid.add(data_2);

        String [] description_2 = new String[childsubjgid.size()];
        for(int i=0;i<childsubjgid.size();i++){
            description_2[i] = childsubjgid.get(i).get(1);
        }

        child_sub_job_group_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, description_2);
        child_sub_job_group_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        child_sub_job_spinner.setAdapter(child_sub_job_group_adapter);

        // The deepest level: it only updates strJgid and refreshes priorities. There is nothing
        // below it to load.
        child_sub_job_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                if(cid != null){
                    if(arg2 != 0){
                        strJgid = childsubjgid.get(arg2).get(2); //iid
                    }
                    setPrioritySpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Customer
        customer_spinner = (Spinner) findViewById(R.id.Spinner03);
        db = OpenHelper.getDataHelper(getApplicationContext());
        // Customers come in the table's stored order, with no filter or sort.
        cursor = db.query("Customers", new String[] { "cid", "customer" }, null, null, null, null, null);
        cid = new ArrayList<ArrayList<String>>();
        try {
            if(cursor.getCount()>0)
            {
                cursor.moveToFirst();
                do {
                    data = new ArrayList<String>();
                    data.add(myClass.checkNull(cursor.getString(0)));//cid
                    data.add(myClass.checkNull(cursor.getString(1))); //description
                    cid.add(data);
                }while(cursor.moveToNext());
            }
            else
            {
                // With no customers the single row has cid "0", which setPrioritySpinner handles
                // with its general priority query.
                data = new ArrayList<String>();
                data.add("0");
                data.add("No Customer Available");
                cid.add(data);
            }
        }finally {
            if(cursor != null)
                cursor.close();
        }
        String [] customer = new String[cid.size()];
        // Index of the customer whose cid equals auditCid after trimming, or -1 when there is no
        // match or it is not an audit job. Each comparison is wrapped in try, so one bad row is
        // skipped.
        int selectedPos = -1;
        for(int i=0;i<cid.size();i++){
            customer[i] = cid.get(i).get(1);

            try {
                if(isForAudit && !auditCid.trim().equals("") && auditCid.trim().equals(cid.get(i).get(0).trim()) )
                    selectedPos = i;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        ArrayAdapter<String> customer_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customer);
        customer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customer_spinner.setAdapter(customer_adapter);
        // Rebuilds the customer-dependent pickers. Service must be built before assets, because
        // setAssetsSpinner reads service_spinner's position and the sid list.
        customer_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                setPrioritySpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                setServiceSpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                setBuildingSpinner(cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                setAssetsSpinner();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Preselects the audit's customer when it was found. The selection then drives the
        // listener above.
        if(isForAudit && !auditCid.trim().equals("")  && selectedPos != -1){
            customer_spinner.setSelection(selectedPos);
        }

        // The barcode scan needs CAMERA. Without it, the permission is requested and
        // onRequestPermissionsResult starts the scan once it is granted.
        View barcode_scanner = findViewById(R.id.imageView2);
        barcode_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code BARCODE_SCANNER_PERMISSION routes a grant back to startBarcodeScanner.
                if(ContextCompat.checkSelfPermission(LogJob.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)  {
                    ActivityCompat.requestPermissions(LogJob.this,new String []{ Manifest.permission.CAMERA}, BARCODE_SCANNER_PERMISSION);
                }else {
                    startBarcodeScanner();
                }
            }
        });


        // The gallery checks WRITE_EXTERNAL_STORAGE, not CAMERA, before picking an image.
        View gallery_picker = findViewById(R.id.ImageView03);
        gallery_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code GALLERY_PERMISSION routes a grant back to startGallery.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)  {
                    ActivityCompat.requestPermissions(LogJob.this,new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, GALLERY_PERMISSION );
                }
                else
                {
                    startGallery();
                }
            }
        });

        View camera_picker = findViewById(R.id.imageView3);
        camera_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code CAMERA_PERMISSION routes a grant back to startCamera. It differs from
                // the barcode code so the right action resumes after the same camera permission.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)  {
                    ActivityCompat.requestPermissions(LogJob.this,new String []{ Manifest.permission.CAMERA}, CAMERA_PERMISSION );
                }
                else
                {
                    startCamera();
                }
            }
        });

        // Validates in a fixed order and stops at the first failure: group, then sub group and
        // child sub group (only while enabled), then priority, description, location and the
        // required asset. Only after all of these does it insert the job.
        create_job_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(job_group_spinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(getApplicationContext(), "Job Group must be selected.", Toast.LENGTH_LONG).show();
                }
                else if(sub_job_spinner.isEnabled() && sub_job_spinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(getApplicationContext(), "Sub Job Group must be selected.", Toast.LENGTH_LONG).show();
                }
                else if(child_sub_job_spinner.isEnabled() && child_sub_job_spinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(getApplicationContext(), "Child Sub Job Group must be selected.", Toast.LENGTH_LONG).show();
                }
                else if(priority_spinner.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(getApplicationContext(), "Priority must be selected.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    String description = description_edittext.getText().toString();
                    // An empty description stops here with a dialog. Nothing is written.
                    if(myClass.checkEmptyField(description) == false)
                    {
                        myDialog.msg = "Please enter description";
                        dialog = myDialog.onCreateDialog(0);
                        dialog.show();
                    }
                    else
                    {
                        String location_str_text = location_text.getText().toString().trim();
                        String location_str_barcode = location_barcode.getText().toString().trim();
                        // The location check fails only when the typed location is empty and the
                        // barcode field still reads "none selected", ignoring case. Any scanned
                        // barcode is enough on its own.
                        if(myClass.checkEmptyField(location_str_text)== false && location_str_barcode.equalsIgnoreCase("none selected")){
                            myDialog.msg = "Please provide location";
                            dialog = myDialog.onCreateDialog(0);
                            dialog.show();
                        }
                        else
                        {
                            // Finds the sid used for the asset rule. The own-job row (position 0)
                            // uses the saved "sid" preference, defaulting to "0", and any other
                            // row uses its list entry. A failed lookup leaves "0".
                            String strSid = "0";
                            if(service_spinner.getSelectedItemPosition() == 0){
                                SharedPreferences sp = getSharedPreferences("torderex", MODE_PRIVATE);
                                strSid = sp.getString("sid", "0");
                            }
                            else {
                                try{
                                    strSid = sid.get(service_spinner.getSelectedItemPosition()).get(0);
                                }catch (Exception e){

                                }
                            }

                            Log.e("strSid", ">>" + strSid);
                            // Reads require_asset for that service. When it is "Y" and strAid is
                            // "0", the handler returns before any insert. A missing service row
                            // skips the asset rule.
                            Cursor c = db.query("Service",null, "sid = ?", new String[]{strSid}, null,null,null);
                            if(c.getCount() > 0){
                                c.moveToFirst();
                                String strRe = c.getString(c.getColumnIndex("require_asset"));
                                c.close();

                                Log.e("strRe",">>"+strRe);
                                if((strRe != null) && strRe.equalsIgnoreCase("Y")){
                                    if(strAid.equals("0")){
                                        myDialog.msg = "Please select assets";
                                        dialog = myDialog.onCreateDialog(0);
                                        dialog.show();
                                        return;
                                    }
                                }
                            }
                            else {
                                c.close();
                            }
                            //Check for ApprovalRequired Flag
                            SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
                            // Reads the customer's approval flag. When no customer row matches,
                            // approval keeps its earlier value, which starts as "N".
                            Cursor cursor = db.query("Customers", new String[] { "apprjid_reqd" }, "cid=?", new String[] {""+ cid.get(customer_spinner.getSelectedItemPosition()).get(0)}, null,null,null);
                            if(cursor.getCount() > 0){
                                cursor.moveToFirst();
                                approval = cursor.getString(0).trim();
                            }
                            cursor.close();
                            // Joins the attachment file names with ":". Example: two images a.png
                            // and b.png give "a.png:b.png", and no images gives "".
                            StringBuffer Attachment = new StringBuffer("");
                            for( int i =0; i < Images.size(); i++){
                                Attachment.append(Images.get(i).get(1));
                                if((Images.size()-1) != i)
                                    Attachment.append(":");
                            }
                            String barcode;
                            // The placeholder text in the barcode field is saved as an empty
                            // barcode.
                            if(location_str_barcode.equalsIgnoreCase("none selected"))
                                barcode = "";
                            else
                                barcode = location_str_barcode;

                            // The branches below compare this label text, so the own-job label
                            // from setServiceSpinner must match exactly.
                            String service_selected = service_spinner.getSelectedItem().toString();
                            // One timestamp is shared by the NewJobs row and any jobs row made
                            // from it.
                            String ts = MyClass.getCurrentTimeStamp();
                            db = OpenHelper.getDataHelper(getApplicationContext());
                            ContentValues values = new ContentValues();
                            values.put("uid", myClass.getUserId(LogJob.this));
                            values.put("cid", cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                            values.put("description", description);
                            values.put("jgid", strJgid);
                            // The sid column stores the list entry, which is "0" for the own-job
                            // row rather than the preference value used in the asset check above.
                            values.put("sid", sid.get(service_spinner.getSelectedItemPosition()).get(0));
                            values.put("priority", priid.get(priority_spinner.getSelectedItemPosition()).get(0));
                            values.put("location", location_str_text);
                            values.put("barcode", barcode);
                            values.put("Attachments", Attachment.toString());
                            values.put("tstamp", ts);
                            values.put("IsSynced", "0");
                            values.put("cbid", strCbid);
                            values.put("aid", strAid);
                            values.put("rep_by", myClass.getUserName(LogJob.this));
                            values.put("auditId", auditId);
                            values.put("locationId",locationId);
                            values.put("questionId",questionId);
                            // The NewJobs row is written in every branch below. The branches only
                            // decide whether a jobs row is added too and which message is shown.
                            db.insert("NewJobs", null, values);
                            // Branches on the own-job label and approval "Y" or "N". An approval
                            // value other than "Y" or "N" reaches the final branch and shows the
                            // error message.
                            if(service_selected.equalsIgnoreCase("This job is for myself") && approval.equals("Y")){
                                if(myClass.isConnected(LogJob.this ))
                                {
                                    // Message id 0 means that after OK the user goes to the job
                                    // list, or, for an audit job, just leaves.
                                    dialog = LogJob_dialog("This job requires approval, this job will download to your device once it has been approved.",0);
                                }
                                else
                                {
                                    dialog = LogJob_dialog("No internet connection available. This job will be sent for approval on next Sync.",0);
                                }
                            }
                            else if(service_selected.equalsIgnoreCase("This job is for myself") && approval.equals("N"))
                            {
                                db = OpenHelper.getDataHelper(getApplicationContext());
                                // Takes the last row this query returns as the job just inserted
                                // and parses its jid as an int. That id names the mirrored jobs
                                // row "NEW_JOB_<id>" and is passed to the dialog.
                                cursor = db.query("NewJobs", new String[] { "jid" }, null, null, null, null, null);
                                try {
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToPosition(cursor.getCount() - 1);
                                        int id = Integer.parseInt(cursor.getString(0));
                                        values = new ContentValues();
                                        // Mirrors the new job into jobs as already Assigned to the
                                        // current user, so it can be opened at once. Columns the
                                        // form does not set are written as "".
                                        values.put("jid", "NEW_JOB_" + id);
                                        values.put("eid", myClass.getUserId(LogJob.this));

                                        values.put("uid", myClass.getUserId(LogJob.this));
                                        values.put("cid", cid.get(customer_spinner.getSelectedItemPosition()).get(0));
                                        values.put("sid", sid.get(service_spinner.getSelectedItemPosition()).get(0));
                                        values.put("description", description);
                                        values.put("location", location_str_text);
                                        values.put("job_type", "Non-PM");
                                        values.put("priority", priid.get(priority_spinner.getSelectedItemPosition()).get(0));
                                        values.put("stt", "Assigned");
                                        values.put("created", ts);
                                        values.put("IsSynced", "0");
                                        values.put("rep_by", myClass.getUserName(LogJob.this));
                                        values.put("aid", "");
                                        values.put("formid", "");
                                        values.put("legcomp", "");
                                        values.put("lctid", "");
                                        values.put("updated", "");
                                        values.put("date_in", "");
                                        values.put("date_due", "");
                                        values.put("date_reminder", "");
                                        values.put("date_due_comp", "");
                                        values.put("date_eta", "");
                                        values.put("date_done", "");
                                        values.put("eng_on_site", "");
                                        values.put("eng_complete", "");
                                        values.put("notes", "");
                                        values.put("require_type", "");
                                        values.put("period", "");
                                        db = OpenHelper.getDataHelper(getApplicationContext());
                                        db.insert("jobs", null, values);
                                        // A positive id makes OK either link the job to the audit
                                        // question or open JobInfo for "NEW_JOB_<id>".
                                        dialog = LogJob_dialog("This job has been logged. Thank you.", id);
                                    }
                                    else
                                    {
                                        // An id of -1 makes OK just close the screen.
                                        dialog = LogJob_dialog("Error in creating job. Please try again.",-1);
                                    }
                                }finally
                                {
                                    if(cursor != null)
                                        cursor.close();
                                }
                            }
                            else if(!service_selected.equalsIgnoreCase("This job is for myself") && approval.equals("Y"))
                            {
                                if(myClass.isConnected(LogJob.this ))
                                {
                                    dialog = LogJob_dialog("This job has been logged. Thank you.",0);
                                }
                                else
                                {
                                    dialog = LogJob_dialog("No internet connection available. This job will be sent for approval on next Sync.",0);
                                }
                            }
                            else if(!service_selected.equalsIgnoreCase("This job is for myself") && approval.equals("N"))
                            {
                                if(myClass.isConnected(LogJob.this ))
                                {
                                    dialog = LogJob_dialog("This job has been logged. Thank you.",0);
                                }
                                else
                                {
                                    dialog = LogJob_dialog("No internet connection available. This job will be sent on next Sync.",0);
                                }
                            }
                            else {
                                dialog = LogJob_dialog("Error in creating job. Please try again.",-1);
                            }
                            // Once shown, image_flag keeps onDestroy from deleting the Images rows
                            // that the new job's Attachments refer to.
                            dialog.show();
                            image_flag = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands off to MyClass with request code 0, and onActivityResult puts the SCAN_RESULT into
     * location_barcode.
     */
    public void startBarcodeScanner(){
        MyClass.startBarcodeScanner(this, BARCODE_SCANNER_RESULT);
    }
    /**
     * Starts a picker over external images. EXTRA_LOCAL_ONLY is added on API 11 and above, which
     * asks for images already on the device.
     */
    public void startGallery(){
        Intent intentPicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPicture.setType("image/*");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intentPicture.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        startActivityForResult(intentPicture, PICTURE_GALLERY_RESULT);
    }

    /**
     * The camera writes to a fixed test.png in myClass.makeDir, and onActivityResult reads that
     * same file back, so each capture overwrites the one before. The second putExtra with the same
     * key replaces the file Uri with a FileProvider content Uri.
     */
    public void startCamera(){
        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mypath = new File( myClass.makeDir(getApplicationContext() ) , "test.png");
        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mypath));
        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(LogJob.this,
                        "uk.co.torderex.provider",
                        mypath));
        startActivityForResult(cameraintent, PICTURE_RESULT);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes come from the click handlers: CAMERA_PERMISSION is the camera photo,
        // BARCODE_SCANNER_PERMISSION the barcode scan and GALLERY_PERMISSION the gallery. A denied
        // or cancelled request (empty grantResults) starts nothing.
        switch (requestCode){

            case CAMERA_PERMISSION:
                // Each request asks for a single permission, so only the first result is checked.
                if ( grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startCamera();
                }
                break;
            case BARCODE_SCANNER_PERMISSION:{
                if ( grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startBarcodeScanner();
                }
            }break;

            case GALLERY_PERMISSION:{
                if ( grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startGallery();
                }

            }break;
            default:
                break;
        }
    }
    /**
     * Returns true when Jobs or NewJobs already has a row with the same cid, sid and description,
     * all trimmed first. Each table is queried in its own try, so if one query throws the other
     * still runs. If both throw the result is false.
     */
    private boolean isDuplicateJob(String descr, String cid, String sid) {
        boolean isDuplicate = false;
        try {
            SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
            Cursor jobCursor = null, newJobCursor = null;
            try {
                final String queryJob = "SELECT * FROM Jobs where cid = ? AND sid = ? AND description = ?";
                jobCursor = db.rawQuery(queryJob, new String[]{cid.trim(), sid.trim(), descr.trim()});
                if (jobCursor.getCount() > 0) {
                    isDuplicate = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (jobCursor != null)
                    jobCursor.close();
            }
            try {
                final String queryNewJob = "SELECT * FROM NewJobs where cid = ? AND sid = ? AND description = ?";
                newJobCursor = db.rawQuery(queryNewJob, new String[]{cid.trim(), sid.trim(), descr.trim()});
                if (newJobCursor.getCount() > 0) {
                    isDuplicate = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (newJobCursor != null)
                    newJobCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDuplicate;
    }
    /**
     * Rebuilds the priority list for a customer id. It uses the customer's active priorities
     * first, then falls back to active priorities joined to job groups, and finally to every
     * active priority. Each list starts with the "none selected" placeholder. It then works out
     * which positions to highlight from the priorities linked to the chosen group's child groups.
     */
    void setPrioritySpinner(String cid){
        String [] priority;
        priority_spinner = (Spinner) findViewById(R.id.Spinner01);
        db = OpenHelper.getDataHelper(getApplicationContext());
        priid = new ArrayList<ArrayList<String>>();
        ArrayList<String> data = new ArrayList<String>();
        data.add("0");
        data.add("none selected");
        priid.add(data);
        Cursor cursor;
        if(!cid.equals("0")){
            // The customer id is joined into the SQL, and priority is returned under the alias
            // priid, so one value serves as both the id and the label.
            cursor = db.rawQuery("select priority as priid,priority from cust_priorities where stt = 'A' AND cid ="+ cid,null);
            //Check here if data is Nothing then take the value from the Common list.
            if (cursor.getCount() == 0 && job_group_spinner.getSelectedItemPosition() != 0){
                if(cursor.getCount() == 0){
                    cursor.close();
                    cursor = db.rawQuery("select priid,priority from Priorities join Job_groups on Job_groups.iid = Priorities.priid where Priorities.stt = 'A'" ,null);
                }
            }
        }
        else{
            // Customer "0" (no customers) skips the customer-specific table.
            cursor = db.rawQuery("select priid,priority from Priorities join Job_groups on Job_groups.iid = Priorities.priid where Priorities.stt = 'A'" ,null);
        }
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                data = new ArrayList<String>();
                data.add(myClass.checkNull(cursor.getString(0)));//priid
                data.add(myClass.checkNull(cursor.getString(1))); //priority
                priid.add(data);
            }while(cursor.moveToNext());
        }
        else
        {
            // Last fallback: every active priority, so the list holds more than the placeholder
            // whenever Priorities has active rows.
            cursor.close();
            cursor = db.rawQuery("select priid,priority from Priorities where stt = 'A'" ,null);
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                do {
                    data = new ArrayList<String>();
                    data.add(myClass.checkNull(cursor.getString(0)));//priid
                    data.add(myClass.checkNull(cursor.getString(1))); //priority
                    priid.add(data);
                }while(cursor.moveToNext());
            }
        }
        // This is the list of the Priorities against the JobGroups from the database.
        ArrayList<ArrayList<String>> tempId = new ArrayList<ArrayList<String>>();
        cursor.close();
        // Finds the priorities, other than those with stt 'N', that job_group_priorities links to
        // groups whose jgpid equals strJgid, which are the children of the chosen group. While
        // strJgid is "" it matches rows with an empty jgpid.
        cursor = db.rawQuery("select priorities.priid,priorities.priority from priorities where Priorities.stt != 'N' AND priid in (select priid from job_group_priorities where jgid in ( select iid from Job_groups where jgpid = '"+strJgid+"'))",null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                data = new ArrayList<String>();
                data.add(myClass.checkNull(cursor.getString(0)));//priid
                data.add(myClass.checkNull(cursor.getString(1))); //priority
                tempId.add(data);
            }while(cursor.moveToNext());
        }
        cursor.close();
        priority = new String[priid.size()];
        for(int i=0;i<priid.size();i++){
            priority[i] = priid.get(i).get(1);
        }

        ArrayList<String> highlightedItems = new ArrayList<String>();
        // Collects, as strings, the positions in priid whose id matches a linked priority.
        // Example: priid [0, 3 High, 5 Low] with tempId containing 5 gives ["2"]. A priority that
        // appears twice in tempId adds its position twice.
        for(int i = 0; i<tempId.size(); i++) {
            for(int j = 0; j<priority.length;j++ )
            {
                if(tempId.get(i).get(0).equalsIgnoreCase(priid.get(j).get(0)))
                {
                    highlightedItems.add(j+"");
                }
            }
        }

        // The custom adapter receives the labels and the highlighted positions, so
        // priority_spinner gets a new adapter on every call.
        SpinnerDropDownAdapter spinnerDropDownAdapter =new SpinnerDropDownAdapter(this, priority,highlightedItems);
        priority_spinner.setAdapter(spinnerDropDownAdapter);
    }
    /**
     * Builds the service list for a customer. Row 0 is the own-job entry, and the settings key
     * SPLogJobsForOtherServices chooses between the customer's services and the engineer's own
     * services.
     */
    void setServiceSpinner(String cid){
        String [] services;
        service_spinner = (Spinner) findViewById(R.id.spinner2);
        db = OpenHelper.getDataHelper(getApplicationContext());
        sid = new ArrayList<ArrayList<String>>();
        ArrayList<String> data = new ArrayList<String>();
        data.add("0");
        // Own-job entry with id "0"; it needs an asset when the user's own service (the sid
        // preference) does. The create handler compares this label text, so it must stay identical.
        data.add("This job is for myself");
        // Row 0 takes its require_asset from the user's own service (the "sid" preference), or "N"
        // when there is no such row.
        Cursor own = db.rawQuery("Select require_asset from Service Where sid = ?", new String[]{getSharedPreferences("torderex", MODE_PRIVATE).getString("sid", "0")});
        data.add(own.moveToFirst() ? myClass.checkNull(own.getString(0)) : "N");
        own.close();
        sid.add(data);
        // Customer services are the default. It is kept when the setting row is missing, when val
        // is "Y", and for any val not handled below.
        String query = "Select sid,name,require_asset from Service Where sid in (Select sid from cust_services where cid ="+cid +")";
        String servicesAny = query;
        String servicesOwn = "select ES.sid,S.name,S.require_asset from eng_services As ES join Service S on ES.sid = S.sid";
        String val = null,secondary = null;

        String spSettingQuery = "SELECT val,secondary  FROM settings where ky ='SPLogJobsForOtherServices'";
        Cursor cursor = db.rawQuery(spSettingQuery,null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            val = myClass.checkNull(cursor.getString(0));
            secondary = myClass.checkNull(cursor.getString(1));
        }
        // Decision example: val "s" with secondary "Y" gives customer services, while val "s" with
        // any other secondary, or val "N", gives the engineer's services from eng_services. isOwn
        // records the choice but is not read afterwards.
        boolean isOwn = false;
        if(val != null){
            if(val.equalsIgnoreCase("Y")){
                query = servicesAny;
                isOwn = false;
            }else if(val.equalsIgnoreCase("N")){
                query = servicesOwn;
                isOwn = true;
            }else if(val.equalsIgnoreCase("s")){
                if(secondary.equalsIgnoreCase("Y")){
                    query = servicesAny;
                    isOwn = false;
                }else{
                    query = servicesOwn;
                    isOwn = true;
                }
            }
        }
        cursor.close();
        cursor = db.rawQuery(query,null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                data = new ArrayList<String>();
                data.add(myClass.checkNull(cursor.getString(0))); //sid
                data.add(myClass.checkNull(cursor.getString(1))); //description
                    // A row without a third column stays at two entries, and the listener's size
                    // check then hides the asset row.
                    try{
                        data.add(myClass.checkNull(cursor.getString(2))); //require asset
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                sid.add(data);
            }while(cursor.moveToNext());
        }
        cursor.close();
        services = new String[sid.size()];
        for(int i=0;i<sid.size();i++){
            services[i] = sid.get(i).get(1);
        }
        ArrayAdapter<String> services_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, services);
        services_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        service_spinner.setAdapter(services_adapter);
        // A service change rebuilds the asset list and shows the asset row only when the chosen
        // service's require_asset is "Y", ignoring case.
        service_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                setAssetsSpinner();
                try {
                    if(sid.get(arg2).size() > 2) {
                        if (sid.get(arg2).get(2).trim().equalsIgnoreCase("Y")) {
                            trAssets.setVisibility(View.VISIBLE);
                        } else {
                            trAssets.setVisibility(View.GONE);
                        }
                    }else {
                        trAssets.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    /**
     * Loads the customer's buildings with no placeholder. When rows exist the spinner selects the
     * first, and its listener sets strCbid. With none, the row is hidden and strCbid becomes "".
     */
    void setBuildingSpinner(String cid){
        db = OpenHelper.getDataHelper(getApplicationContext());
        cbid= new ArrayList<ArrayList<String>>();
        ArrayList<String> data = new ArrayList<String>();
        data = new ArrayList<String>();
        // The customer id is joined straight into the SQL.
        String query = "Select cbid,name from Cust_buildings Where cid ="+cid;
        Cursor cursor = db.rawQuery(query,null);
        if(cursor.getCount() > 0){
            trBuilding.setVisibility(View.VISIBLE);
            cursor.moveToFirst();
            do {
                data = new ArrayList<String>();
                data.add(myClass.checkNull(cursor.getString(0)));
                data.add(myClass.checkNull(cursor.getString(1))); //description
                cbid.add(data);
            }while(cursor.moveToNext());
        }else {
            trBuilding.setVisibility(View.GONE);
            strCbid = "";
        }
        cursor.close();
        if(cbid.size() != 0){
            String [] buildings = new String[cbid.size()];
            for(int i=0;i<cbid.size();i++){
                buildings[i] = cbid.get(i).get(1);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, buildings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spBuilding.setAdapter(adapter);
            spBuilding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Maps the spinner position straight to the building's cbid. The list has no
                    // placeholder row, so every position is a real building.
                    strCbid = cbid.get(arg2).get(0);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }
    /**
     * Rebuilds the asset list for the current customer and service. strAid goes back to null until
     * a selection or the empty case sets it.
     */
    private void setAssetsSpinner() {
        strAid = null;
        db = OpenHelper.getDataHelper(getApplicationContext());
        String strSid = "0";
        // Chooses the sid in the same way as the create handler, so the assets listed match the
        // service the asset rule checks. An empty or null sid becomes "0".
        if(service_spinner.getSelectedItemPosition() == 0){
            SharedPreferences sp = getSharedPreferences("torderex", MODE_PRIVATE);
            strSid = sp.getString("sid", "0") ;
        }
        else {
            try{
                strSid = sid.get(service_spinner.getSelectedItemPosition()).get(0);
            }catch (Exception e){

            }
        }
        if(strSid == null ||strSid.length() == 0)
            strSid = "0";
        Log.e("strSid",">>"+strSid);
        aid= new ArrayList<ArrayList<String>>();
        ArrayList<String> data = new ArrayList<String>();
        data = new ArrayList<String>();
        data.add("0");
        data.add("none selected");
        aid.add(data);
        // Both ids are joined straight into the SQL, and assets are sorted by description.
        String query = "Select aid ,descr from assets Where cid =" + cid.get(customer_spinner.getSelectedItemPosition()).get(0) + " and sid = "+strSid+" order by descr ASC";
        Cursor cursor = db.rawQuery(query,null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                data = new ArrayList<String>();
                data.add(myClass.checkNull(cursor.getString(0)));
                data.add(myClass.checkNull(cursor.getString(1))); //description
                aid.add(data);
            }while(cursor.moveToNext());
        }else {
            // With no matching assets strAid is "0", which the create handler treats as no asset.
            strAid = "0";
        }
        cursor.close();
        // aid always holds at least the placeholder, so the adapter and listener are rebuilt on
        // every call.
        if(aid.size() != 0){
            String [] assets = new String[aid.size()];
            for(int i=0;i<aid.size();i++){
                assets[i] = aid.get(i).get(1);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, assets);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spAssets.setAdapter(adapter);
            spAssets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Choosing the placeholder sets strAid to "0", the same as having no asset.
                    strAid = aid.get(arg2).get(0);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Routes each returned result by request code. Photos are decoded at reduced size, resized by
     * MyClass and passed to saveImage with an empty name, so they get a timestamp file name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == BARCODE_SCANNER_RESULT) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");
                // A missing SCAN_RESULT becomes the text "null", because of the string
                // concatenation.
                location_barcode.setText("" + contents);
            }
        }
        else if(requestCode == PICTURE_RESULT){
            if (resultCode == RESULT_OK) {
                try {

                    // Reads back the fixed test.png that startCamera told the camera to write.
                    File f = new File(this.myClass.makeDir(getApplicationContext())  , "test.png");
                    String picturePath = f.getAbsolutePath();
                    if (picturePath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the dimensions and returns no bitmap.
                        options.inJustDecodeBounds = true;

                        Bitmap ret = BitmapFactory.decodeFile(picturePath, options);
                        // Targets a width of about 1500. Example: 4000 px wide gives round(2.67) =
                        // 3. BitmapFactory rounds a sample size down to a power of two, so it
                        // decodes at half size. Images under 750 px give 0, which is treated as 1.
                        int scale = Math.round(options.outWidth / 1500.0F);

                        options.inSampleSize = scale;
                        options.inJustDecodeBounds = false;
                        ret = BitmapFactory.decodeFile(picturePath, options);
                        ret = MyClass.resizeBitmap(getApplicationContext(),ret);
                        saveImage(ret, "");
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
        else if(requestCode == PICTURE_GALLERY_RESULT){
            if (resultCode == RESULT_OK) {
                try {
                    // Resolves the picked content Uri to a file path through the MediaStore DATA
                    // column. A null path skips the image.
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        Bitmap ret = BitmapFactory.decodeFile(picturePath, options);
                        int scale = Math.round(options.outWidth / 1500.0F);

                        options.inSampleSize = scale;
                        options.inJustDecodeBounds = false;
                        ret = BitmapFactory.decodeFile(picturePath, options);
                        ret = MyClass.resizeBitmap(getApplicationContext(),ret);

                        saveImage(ret, "");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /*
     *       This is used to save the image to database
     */
    void saveImage(Bitmap bitmap, String fileName){
        // A blank name gets a name built from today's date and time plus ".png". Audit imports
        // pass their original file name instead.
        String photofilename;
        if(fileName.trim().equals("")){
            photofilename = myClass.getTodaysDate() + myClass.getCurrentTime() + ".png";
        }
        else
        {
            photofilename = fileName ;
        }
        //This is to get the current date for the attachment
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
        // The date shown in the attachment table is formatted as day/month/two-digit year.
        String CurDate = outputFormat.format(new Date());
        ArrayList<String> data = new ArrayList<String>();
        data.add(CurDate);
        data.add(photofilename);
        // The bitmap data comes from myClass.saveImage. When that returns null, nothing is listed
        // or stored.
        String photorawdata = myClass.saveImage(this,bitmap);
        if (photorawdata == null)
            return;
        Images.add(data);

        db = OpenHelper.getDataHelper(getApplicationContext());
        // The Images table is created on first use, and each attachment is stored by title.
        // onDestroy deletes rows by that same title.
        db.execSQL("CREATE TABLE if not exists \"Images\" (\"title\" TEXT, \"img_src\" TEXT)");
        ContentValues values = new ContentValues();
        values.put("title",photofilename);
        values.put("img_src",photorawdata);
        db.insert("Images",null, values);
        // Redraws the table so the new attachment shows at once.
        setAttachments();
    }

    /*
     *       This method is used to set the table item data dynamically.
     */
    void setAttachments(){
        // Get information of Attachment Table.
        TableLayout table = (TableLayout) findViewById(R.id.table_attachments);
        // Clears the table and then adds the header row back first, so each rebuild shows the
        // header followed by one row per image.
        table.removeAllViews();

        // Plus-Minus Button
        final Button plus_minus = (Button) findViewById(R.id.plus_attachments);
        TextView attachment_text = (TextView) findViewById(R.id.attach_TextView22);
        // With no images the toggle is hidden and the header says none are available. The table
        // itself is left empty.
        if(Images.size() == 0){
            plus_minus.setVisibility(View.GONE);
            attachment_text.setText("Attachments - Not Available");
            return;
        }
        else
        {

            plus_minus.setVisibility(View.VISIBLE);
            attachment_text.setText("Attachments");

            table.addView(top_tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
            // Tapping the header toggles the table and the +/- text. Calling setOnClickListener
            // again replaces the earlier listener, so redraws do not stack listeners.
            findViewById(R.id.RelativeLayout03).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(table.getVisibility() == View.VISIBLE){
                        table.setVisibility(View.GONE);
                        plus_minus.setText("+");
                    }
                    else
                    {
                        table.setVisibility(View.VISIBLE);
                        plus_minus.setText("-");
                        // The scroll is posted so it runs after the newly shown table has been
                        // laid out, which lets it reach the real bottom.
                        scrollView_container.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });

            // Each Images entry becomes one row with its date and file name, in attachment order.
            for (int i = 0; i < this.Images.size(); i++) {
                TableRow tr1 = new TableRow(this);
                TextView v1 = new TextView(this);
                v1.setLayoutParams(date_parameter);
                v1.setText(Images.get(i).get(0));//date
                v1.setTextColor(Color.BLACK);
                TextView v2 = new TextView(this);
                v2.setLayoutParams(file_parameter);
                v2.setText(Images.get(i).get(1));//file name
                v2.setTextColor(Color.BLACK);
                tr1.addView(v1);
                tr1.addView(v2);
                table.addView(tr1, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }
    /**
     * Builds the result dialog, and its OK button always finishes the activity. An id of 0 opens
     * the job list with CLEAR_TOP (except for audits), -1 only closes, and any other id links
     * "NEW_JOB_<id>" to the audit question or opens it in JobInfo.
     */
    public Dialog LogJob_dialog(final String msg,final int id){
        return new AlertDialog.Builder(this)
        .setTitle( "TordeRex")
        .setMessage(msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(id == 0 ){
                    if(!isForAudit) {
                        startActivity(new Intent(LogJob.this, Jobs.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
                else if(id != -1){
                    if(isForAudit){

                        AuditsDLocQuestions  auditsDLocQuestions = new AuditsDLocQuestions();
                        // For an audit job the new job id is passed to
                        // AuditsDLocQuestions.setJobId along with the audit, location and question
                        // ids.
                        auditsDLocQuestions.setJobId(LogJob.this,auditId,locationId, questionId,"NEW_JOB_" + id);

                    }else {
                        Intent i = new Intent(LogJob.this, JobInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("jid", "NEW_JOB_" + id);
                        startActivity(i);
                    }
                }
                finish();
            }})
            .create();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the screen closes without creating a job, its image rows are deleted from the Images
        // table by title. After a successful create they are kept for the job's Attachments.
        if(image_flag == false && Images.size() > 0){
            for(int i = 0; i < Images.size(); i++){
                SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
                db.delete("Images", "title=?", new String []{Images.get(i).get(1) });
            }
        }
    }
}
