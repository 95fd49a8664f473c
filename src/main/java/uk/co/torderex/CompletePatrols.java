/*
 * Finishes a patrol job. It requires a non-empty description, records the completion through
 * MyClass.complete_patrols, marks the job's untouched points as missed, and then returns to the
 * Patrols screen. The jid from the launching intent drives both the completion call and the
 * missed-point query. Navigation uses FLAG_ACTIVITY_CLEAR_TOP, so an existing Patrols instance in
 * the back stack is brought forward and the activities above it are removed.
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

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

public class CompletePatrols extends MenuActivity {
	
	MyClass myClass;
	MyDialog myDialog;
	
	String jid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Complete Patrols");
		setContentView(R.layout.complete_patrols);
		
		myClass=new MyClass();
		
		Intent intent = getIntent();
		jid =intent.getStringExtra("jid");
		
		Button btnComplete=(Button) findViewById(R.id.button1);
		final EditText edtDescription=(EditText) findViewById(R.id.editText1);
		
		btnComplete.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				
				String description=""+edtDescription.getText().toString();
				
				// An empty description stops here with a dialog, and nothing is written.
				if(!myClass.checkEmptyField(description))//Check field empty or not
				{
					myDialog = new MyDialog();
					myDialog.activity=CompletePatrols.this;
					myDialog.context=CompletePatrols.this;
					myDialog.title="TordeRex";
					myDialog.msg="Please enter description.";
					Dialog dialog = myDialog.onCreateDialog(0);
					dialog.show();
				}
				else
				{
					myClass.complete_patrols(CompletePatrols.this, jid, ""+description);
					
					// Runs after the completion is recorded, so any point still NOT_STARTED at
					// this moment becomes MISSED.
					checkNotStarted();
					
					Intent i=new Intent(CompletePatrols.this, Patrols.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
					finish();
				
				}
				
			}
		});
		
		
		
		
	}
	
	// Marks every point of this job's schedules that was never started as missed.
	private void checkNotStarted(){
		try {
			OpenHelper open = new OpenHelper();
			String query;
			Cursor cursor;
			SQLiteDatabase myDatabase = open.getDataHelper(this);
			// Pairs each NOT_STARTED point of this job with its schedule. Each pair is then
			// updated separately by point_id and schedule_id.
			query = "SELECT jsp.point_id, jp.schedule_id "
					+ " from job_patrol_schedules jp "
					+ "left join   job_patrol_schedule_points jsp on jp.schedule_id =jsp.schedule_id "
					+ "where jp.jid=? and jsp.ManualStatusHandler = 'NOT_STARTED'";
			cursor = myDatabase.rawQuery(query, new String[]{String.valueOf(jid)});
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						
						ContentValues cvalues=new ContentValues();
						cvalues.put("ManualStatusHandler", "MISSED");
						myDatabase.update("job_patrol_schedule_points", cvalues, "point_id=? AND schedule_id=?", new String[]{cursor.getString(0),cursor.getString(1)});
						
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
		} catch (Exception e) {
			// A database failure here is only printed; the caller still goes on to open Patrols.
			e.printStackTrace();
		}

	}


}
