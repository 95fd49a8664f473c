/*
 * Screen for recording a work update on one job. It reads the job id from the intent and pre-fills
 * the attendance time from the job's eng_on_site value. On Update it validates the description,
 * marks the Jobs row "In Progress" with IsSynced 0, inserts a matching Job_lines row, and returns
 * to JobInfo for that job.
 */
package uk.co.torderex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

public class UpdateJobs extends  MenuActivity{
	
	SQLiteDatabase db;
	OpenHelper help;
	TextView date_time;
	String jid, TAG = "torderex", firstAttendance;
	MyDialog myDialog;
	MyClass myClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Update Jobs");
		setContentView(R.layout.update_jobs);
		
		myClass = new MyClass();
		help = new OpenHelper();
		db = OpenHelper.getDataHelper(UpdateJobs.this);
		
		
		// Getting jid of selected job
		Intent intent = getIntent();
		jid = intent.getStringExtra("jid");
		if (jid == null) {
			jid = "0";
		}
		firstAttendance = null;
		Cursor c = db.query("Jobs", new String[] {"eng_on_site"}, "jid=?", new String[] {jid}, null, null, null);
		try {
			if (c.getCount()>0) {
				c.moveToFirst();
				firstAttendance = c.getString(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		// Status is only displayed; checkNull guards the label against a missing extra.
		String jstt = intent.getStringExtra("status");
		
		
		final TextView job_status_tv = (TextView) findViewById(R.id.textView2);
		job_status_tv.setText(jid + " - " + myClass.checkNull(jstt));
		
		Button btn = (Button) findViewById(R.id.updateJob_btn);
		final EditText work_done_et = (EditText) findViewById(R.id.editText1);
		date_time = (TextView) findViewById(R.id.EditText05);
		
		// Setting first attendance, or current date and time if there is none
		final String currentTMS = myClass.getCurrentTimeStamp();
		// An empty stored value falls back to the current time, just like a missing one.
		if (firstAttendance != null && !firstAttendance.equals("")) {
			date_time.setText(firstAttendance);
		} else {
			date_time.setText("" + currentTMS);
		}
		
		date_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UpdateJobs.this, DateTimePicker.class);
				// Request code 13 is matched in onActivityResult, which reads the chosen value
				// from DateTimePicker's static field.
				startActivityForResult(i, 13);
			}
		});

		btn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				
				// Data validation and inserting input to jobs
				String data = work_done_et.getText().toString();

				
				// An empty description shows a dialog and saves nothing.
				if(!myClass.checkEmptyField(data)){
					myDialog = new MyDialog();
					myDialog.activity = UpdateJobs.this;
					myDialog.context = UpdateJobs.this;
					myDialog.title = "TordeRex";
					myDialog.msg = "Please enter your Update/Work done.";

					Dialog dialog = myDialog.onCreateDialog(0);
					dialog.show();
				}else{
					db = help.getDataHelper(UpdateJobs.this);
					ContentValues updated_date_time = new ContentValues();

					// Attendance time is whatever the label shows, either the pre-filled value or
					// one picked in DateTimePicker.
					String tstamp = date_time.getText().toString();
					tstamp = myClass.checkNull(tstamp);
					updated_date_time.put("eid", myClass.getUserId(UpdateJobs.this));
					updated_date_time.put("stt", "In Progress");
					updated_date_time.put("eng_on_site", tstamp);
					// IsSynced 0 marks the job row as changed locally and not yet uploaded.
					updated_date_time.put("IsSynced", 0);
					db.update("Jobs", updated_date_time, "jid=?", new String[] {jid});
					Toast.makeText(UpdateJobs.this, "jid:" + jid, Toast.LENGTH_LONG);

					EditText eih = (EditText) findViewById(R.id.EditText_h);
					EditText t = (EditText) findViewById(R.id.EditText_t);
					EditText eim = (EditText) findViewById(R.id.editText_m);
					
					// Blank hours, travel or miles fields are stored as "0", so the Job_lines row
					// never holds an empty value for them.
					String time_h = myClass.checkNull(eih.getText().toString());
					if (time_h.equals("")) {
						time_h = "0";
					}
					String time_t = myClass.checkNull(t.getText().toString());
					if (time_t.equals("")) {
						time_t = "0";
					}
					String time_m = myClass.checkNull(eim.getText().toString());
					if (time_m.equals("")) {
						time_m = "0";
					}
					db = help.getDataHelper(UpdateJobs.this);

					ContentValues insert_job_lines = new ContentValues();
					insert_job_lines.put("jid", jid);
					insert_job_lines.put("eid", myClass.getUserId(UpdateJobs.this));
					// The line's timestamp is the time captured in onCreate, not the attendance
					// time above and not the moment of the click.
					insert_job_lines.put("tstamp", currentTMS);
					insert_job_lines.put("hours", time_h);
					insert_job_lines.put("travel", time_t);
					insert_job_lines.put("miles", time_m);
					insert_job_lines.put("description", data);
					insert_job_lines.put("name", myClass.getUserName(UpdateJobs.this));
					insert_job_lines.put("helpdesk", "N/A");
					insert_job_lines.put("call_type", "N/A");
					insert_job_lines.put("IsSynced", "0");
					db.insert("Job_lines", null, insert_job_lines);
					
					// CLEAR_TOP with the jid returns to JobInfo for this job; finish removes this
					// screen from the stack.
					Intent i = new Intent(UpdateJobs.this, JobInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("jid", jid);
					UpdateJobs.this.startActivity(i);
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 13) {
			if (resultCode == RESULT_OK) {
				// Only a RESULT_OK from the picker replaces the label; a cancel keeps the previous
				// time.
				date_time.setText(DateTimePicker.date_time);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
