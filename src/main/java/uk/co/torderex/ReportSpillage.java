/*
 * Walks the user through a spillage report kept in the single-row Report_spillage table, so an
 * unfinished report resumes where it left off. If the table is empty, a dialog asks for a before
 * photo and cancelling it ends the screen; otherwise time, location, accident flag and customer
 * are restored from the first row into the form. Save writes the form to row 1 and enables Next,
 * any edit disables Next again, and Next shows the after-photo dialog. Cancel deletes the stored
 * report, and onActivityResult stamps the time after the before photo and closes after the after
 * photo.
 */
package uk.co.torderex;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class ReportSpillage extends MenuActivity  {
	MyDialog myDialog;
	/**
	 * Request codes matched in onActivityResult for the before and after photos.
	 */
	Integer BEFORE_PHOTO=123,AFTER_PHOTO = 234;
	/**
	 * Values restored from the stored report; empty strings mean a new report.
	 */
	String current_ts,location_db,accident_db,customer_db;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spillage_info);
		setTitle("Report a Spillage");
		MyClass myClass = new MyClass();
		current_ts = myClass.getCurrentTimeStamp();
		customer_db = "";
		accident_db = "";
		location_db = "";
		myDialog = new MyDialog();
		myDialog.activity = this;
		myDialog.context = this;
		myDialog.title = "TordeRex";
		SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
		TextView time_tv = (TextView)findViewById(R.id.TextView01);
		final EditText location_et = (EditText) findViewById(R.id.editText2);
		final Spinner accident_sp = (Spinner)findViewById(R.id.spinner2);
		final Spinner customer_sp = (Spinner) findViewById(R.id.Spinner01);
		final Button cancel_btn = (Button) findViewById(R.id.Button02);
		Button  save_btn = (Button) findViewById(R.id.Button01);
		final Button  next_btn = (Button) findViewById(R.id.button1);
		// Next stays off until the current form contents have been saved.
		next_btn.setEnabled(false);
		location_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any change after a save makes the stored row stale, so Next is disabled until
				// Save is pressed again.
				next_btn.setEnabled(false);
			}
		});
		accident_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				next_btn.setEnabled(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		customer_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				next_btn.setEnabled(false);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// An empty table means no report is in progress; a row means one is being resumed.
		Cursor cursor_spillage = db.query("Report_spillage",null, null, null, null, null,null);
		try{
			if(cursor_spillage.getCount() == 0){
				myDialog.msg="Please take a photo of the spillage area before it has been cleared.";
				Dialog d =  myDialog.onCreateDialog(11);
				d.show();
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        ReportSpillage.this.finish();
				    }
				});
			}else {
				cursor_spillage.moveToFirst();
				// Columns are read by position: 1 is time, 2 location, 3 accident and 4 customer
				// id.
				current_ts = myClass.checkNull(cursor_spillage.getString(1));
				location_db  = myClass.checkNull(cursor_spillage.getString(2));
				accident_db  = myClass.checkNull(cursor_spillage.getString(3));
				customer_db  = myClass.checkNull(cursor_spillage.getString(4));
			}
		}finally{
			if (cursor_spillage!= null) {
				cursor_spillage.close();
			}
		}
		// A stored location shows that a save already happened, so Next is available straight
		// away.
		if(location_db.length()>0)next_btn.setEnabled(true);
		time_tv.setText("Time: "+myClass.tsForUpload(current_ts));
		location_et.setText(location_db);
		
		// Accident spinner position 1 is chosen only when the stored value is Yes; otherwise the
		// default position remains.
		if(accident_db.length()>0 && accident_db.equalsIgnoreCase("Yes"))accident_sp.setSelection(1);
		
		Cursor cursor = db.query("Customers", new String[]{"cid","customer"}, null, null, null, null, null);
		final ArrayList<ArrayList<String>> cid = new ArrayList<ArrayList<String>>();
		try{
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					cid.add(data);
				} while (cursor.moveToNext());
			}else{
				ArrayList<String> data = new ArrayList<String>();
				data.add("0");
				data.add("No Customer Available");
				cid.add(data);
			}
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		String customer[] = new String[cid.size()];
		for(int i = 0;i<cid.size();i++){
			customer[i] = cid.get(i).get(1);
		}
		ArrayAdapter<String> customer_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, customer);
		customer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customer_sp.setAdapter(customer_adapter);
		// Finds the position of the stored customer id, falling back to the first entry when none
		// is stored or none matches.
		int customer_selection = 0;
		if(customer_db.length()>0){
			for(int i = 0;i<cid.size();i++){
				if(cid.get(i).get(0).equalsIgnoreCase(customer_db)){
					customer_selection = i ;
					break;
				}
			}
			
		}
		customer_sp.setSelection(customer_selection);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
				// Deleting all rows discards the report, so the next visit starts with the
				// before-photo prompt.
				db.delete("Report_spillage", null, null);
				finish();
			}
		});	
		
		save_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				
				if(location_et.getText().toString().trim().length() == 0){
					myDialog.msg = "Please enter location";
					Dialog dialog = myDialog.onCreateDialog(0);
					dialog.show();
				}else{
					SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
					ContentValues contentValues = new ContentValues();
					contentValues.put("time", current_ts);
					contentValues.put("location", location_et.getText().toString().trim());
					// Stores the spinner's displayed text, which the restore above compares
					// against Yes.
					contentValues.put("accident", accident_sp.getSelectedItem().toString());
					// Spinner positions match cid indexes one to one here, since no placeholder is
					// prepended.
					contentValues.put("customer", cid.get(customer_sp.getSelectedItemPosition()).get(0));
					// Updates only rowid 1; if no such row exists, nothing is written.
					db.update("Report_spillage", contentValues, "rowid=?", new String[]{"1"});
					next_btn.setEnabled(true);
				}
			}
		});	
		
		next_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myDialog.msg="Please take a photo of the cleaned spillage area.";
				Dialog d =  myDialog.onCreateDialog(12);
				d.show();
				
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent imgData) {
		 if (requestCode == BEFORE_PHOTO){
			 if(resultCode == RESULT_OK){
				 
				 SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
                 ContentValues contentValues = new ContentValues();
                 contentValues.put("time", current_ts);
                 // After a successful before photo only the time is written to row 1; a cancelled
                 // capture closes the screen.
                 db.update("Report_spillage", contentValues, "rowid=?", new String[]{"1"});
			 }else finish();
		 }else if (requestCode == AFTER_PHOTO){
			 if(resultCode == RESULT_OK){
				// The after photo ends the flow, and the row stays in the table.
				finish();
			}
		 }
		super.onActivityResult(requestCode, resultCode, imgData);
	}
}
