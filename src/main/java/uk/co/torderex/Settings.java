/*
 * Runs the settings screen: it shows the sync interval, the last sync time, the notification
 * toggles, the touch-tracking switch and the latest error log entries, and it saves each change as
 * soon as the user makes it. The chosen interval is kept as a spinner position in the single-row
 * Setting table, and picking a new one reschedules a repeating alarm that starts UploadService.
 * Notification and touch-tracking flags are stored as 0/1 ints in shared preferences. The error
 * log is trimmed and rebuilt from the ErrorLog table on every resume. The static sync TextViews
 * and UploadService.activity are set in onCreate and cleared in onDestroy so the service can reach
 * this screen only while it exists.
 */
package uk.co.torderex;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.text.SimpleDateFormat;

public class Settings extends MenuActivity implements AdapterView.OnItemSelectedListener {

	private MyClass myClass;

	private  OpenHelper help;
	private  SQLiteDatabase db;

	/**
	 * Static so UploadService can update them while a sync runs; onDestroy clears them only if
	 * they still belong to this instance.
	 */
	public static  TextView last_sync, bg_sync;
	private LinearLayout.LayoutParams lpTr1, lpTr2;

	private SharedPreferences spNotifications,spTouchTracking;

	private String time_position;
	private Button plus_minus,btnClearLog,btnNotiPatrols,btnNotiReactive,btnNotiPlanned;
	private TextView work_done_text;
	private Spinner time_spinner;
	private Button syncNow_btn;

	// error log
	private TableLayout table;
	private TableRow trTitleRow,tbrNotiPatrol;
    private CheckBox cbNfcTouchTracking;

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		setContentView(R.layout.settings);

		tbrNotiPatrol=(TableRow)findViewById(R.id.tbrNotiPatrol);
		table = (TableLayout) findViewById(R.id.table_work_done);
		plus_minus = (Button) findViewById(R.id.plus_wd);
		work_done_text = (TextView) findViewById(R.id.wd_TextView02);
		trTitleRow = (TableRow) findViewById(R.id.tableRow1);
		btnClearLog=(Button)findViewById(R.id.clearLog);
		btnClearLog.setVisibility(View.GONE);
		btnNotiPatrols=(Button)findViewById(R.id.btnNotiPatrols);
		btnNotiPlanned=(Button)findViewById(R.id.btnNotiPlanned);
		btnNotiReactive=(Button)findViewById(R.id.btnNotiReactive);
		cbNfcTouchTracking=(CheckBox)findViewById(R.id.checkBox1);
		lpTr1 = (LinearLayout.LayoutParams) findViewById(R.id.tr_date_wd).getLayoutParams();
		lpTr2 = (LinearLayout.LayoutParams) findViewById(R.id.tr_eng_wd).getLayoutParams();

		last_sync = (TextView) findViewById(R.id.textLastSync);
		bg_sync = (TextView) findViewById(R.id.bg_sync);
		bg_sync.setVisibility(View.GONE);

		// The "background sync" label starts hidden and appears only if an upload thread is
		// already running when the screen opens.
		if(UploadService.myThread != null && UploadService.myThread.isAlive()){
			   bg_sync.setVisibility(View.VISIBLE);
		}
		UploadService.activity = this;
		
		myClass = new MyClass();
		
		// Defaults to position 0 when the Setting table is empty; otherwise it takes the first
		// column of the first row, which onItemSelected writes as the spinner position.
		time_position = "0";

		help = new OpenHelper();
		db = OpenHelper.getDataHelper(Settings.this);

		Cursor cursor = db.query("Setting", null, null, null, null, null, null);
		try {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				time_position = cursor.getString(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		time_spinner = (Spinner) findViewById(R.id.spinner1);
		// This is set before the listener is attached, and onItemSelected returns early when the
		// position equals time_position, so restoring the stored choice does not rewrite the table
		// or reschedule the alarm.
		time_spinner.setSelection(Integer.parseInt(time_position));
		syncNow_btn = (Button) findViewById(R.id.button1);
		syncNow_btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// With no connection a dialog is shown, with a running upload a toast is shown,
				// and only otherwise does UploadActivity start, tagged as coming from settings.
				if (!myClass.isConnected(Settings.this)) {
					MyDialog md = new MyDialog();
					md.activity = Settings.this;
					md.context = Settings.this;
					md.title = "TordeRex";
					md.msg = "No Internet Connection.";
					Dialog d = md.onCreateDialog(0);
					d.show();
				}
				else if (UploadService.myThread != null && UploadService.myThread.isAlive()) {
					Toast.makeText(Settings.this, "Sync already running. \nPlease try again later.", Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(Settings.this, UploadActivity.class);
					intent.putExtra("from", "settings");
					startActivity(intent);
				}
			}
		});	
		time_spinner.setOnItemSelectedListener(this);
		
		// display notifications settings
		spNotifications=getSharedPreferences("spNotifications", MODE_PRIVATE);
		// Defaults differ on purpose: patrol notifications read as OFF (0) when never saved, while
		// planned and reactive read as ON (1); onOff uses the same defaults so a toggle always
		// flips what is displayed.
		int isOnPatrol = spNotifications.getInt("spNotiPatrolsOnOff", 0);
		if(isOnPatrol==1) {btnNotiPatrols.setText("ON"); btnNotiPatrols.setBackgroundResource(R.drawable.dark_red); } 
		else { btnNotiPatrols.setText("OFF"); btnNotiPatrols.setBackgroundResource(R.drawable.dark_gry); }
		
		int isOnPlanned = spNotifications.getInt("spNotiPlannedOnOff", 1);
		if(isOnPlanned==1) {btnNotiPlanned.setText("ON"); btnNotiPlanned.setBackgroundResource(R.drawable.dark_red); } 
		else { btnNotiPlanned.setText("OFF"); btnNotiPlanned.setBackgroundResource(R.drawable.dark_gry); }

		int isOnReactive= spNotifications.getInt("spNotiReactiveOnOff", 1);
		if(isOnReactive==1) {btnNotiReactive.setText("ON"); btnNotiReactive.setBackgroundResource(R.drawable.dark_red); } 
		else { btnNotiReactive.setText("OFF"); btnNotiReactive.setBackgroundResource(R.drawable.dark_gry); }

        spTouchTracking=getSharedPreferences("spTouchTracking", MODE_PRIVATE);
        // Touch tracking counts as on (1) until the checkbox has been unchecked once.
        int isOnTouchTracking = spTouchTracking.getInt("spTouchTrackingOnOff", 1);
        if(isOnTouchTracking==1) { cbNfcTouchTracking.setChecked(true); }  else { cbNfcTouchTracking.setChecked(false); }

        cbNfcTouchTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                SharedPreferences.Editor edit;
                edit=spTouchTracking.edit();

                // Each change is committed at once, so the stored flag always matches the
                // checkbox.
                if(arg1==true) {
                    edit.putInt("spTouchTrackingOnOff",1);

                } else {
                    edit.putInt("spTouchTrackingOnOff",0);
                }
                edit.commit();
            }
        });

		try{
            // hide the patrol notification row (tbrNotiPatrol) if the Patrols module is 'N'
        	tbrNotiPatrol.setVisibility(View.VISIBLE);
        	String strPatrol="";
    	 	SQLiteDatabase myHelper=OpenHelper.getDataHelper(this);
    	 	Cursor cursor1 = myHelper.rawQuery("SELECT val as Patrols FROM modules where ky = 'Patrols'", null);
    		try {
    			if (cursor1.getCount() > 0){
    				cursor1.moveToFirst();
    				strPatrol = cursor1.getString( cursor1.getColumnIndex("Patrols"));
    			}
    		} 
    		finally {
    			if(cursor1 != null){
    				cursor1.close();
    			}
    		}
    		// Only a value of "N", ignoring case and surrounding spaces, hides the row; an empty
    		// or missing value leaves it shown.
    		if(strPatrol.trim().equalsIgnoreCase("N")) { tbrNotiPatrol.setVisibility(View.GONE); } 
    		else { tbrNotiPatrol.setVisibility(View.VISIBLE); }
    		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a null cursor value into an empty string, so setText and setTag never receive null.
	 */
	String checkNull(String data){
		if (data == null){ return ""; }
		else { return data; }
	}
	
	// display error log table
	void setErrorLog(){
		// Removing every view also removes the title row from the layout, which is why it is added
		// back below before the data rows.
		table.removeAllViews();
		int len;
		String LIMIT = "50";
		SQLiteDatabase db = OpenHelper.getDataHelper(this);

		// Keeps only the 50 highest error_id values and deletes older rows in the database itself,
		// not just on screen; for example, with 73 rows the 23 lowest ids are removed.
		String query = "delete from ErrorLog where error_id not in (select error_id from ErrorLog order by error_id desc limit " + LIMIT + " )";
		db.execSQL(query);
		Cursor cursor = db.rawQuery("select error_id, currentTstamp, error from ErrorLog order by error_id desc", null);
		try {
			len = cursor.getCount();
			// With no entries the toggle, clear button and table are hidden and the header reads
			// "Not Available", so there is nothing to expand.
			if (len == 0){
				plus_minus.setVisibility(View.GONE);
				btnClearLog.setVisibility(View.GONE);
				table.setVisibility(View.GONE);
				work_done_text.setText("Error Log - Not Available");
				cursor.close();
				return;
			}
			work_done_text.setText("Error Log (" + len + ")");
			plus_minus.setVisibility(View.VISIBLE);			
			plus_minus.setText("+");		
			// The section always starts collapsed after a rebuild, including after clearLog or a
			// return from another screen.
			table.setVisibility(View.GONE);
			btnClearLog.setVisibility(View.GONE);
			table.addView(trTitleRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			// The header listener is replaced on each rebuild, so it always uses the current row
			// count.
			findViewById(R.id.RelativeLayout01).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tap on the header toggles the table and the clear button and switches
					// the +/- sign.
					if (table.getVisibility() == View.VISIBLE) {
						table.setVisibility(View.GONE);
						btnClearLog.setVisibility(View.GONE);
						plus_minus.setText("+");
					} 
					else if(len != 0){
						table.setVisibility(View.VISIBLE);			
						btnClearLog.setVisibility(View.VISIBLE);	
						plus_minus.setText("-");
					}
				}
			});

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// The loop body runs at least once, which is safe only because the empty case has
			// already returned.
			cursor.moveToFirst();
			while(true){
				TableRow tr = new TableRow(this);
				TextView t1 = new TextView(this);
				t1.setLayoutParams(lpTr1);
				t1.setText(checkNull(cursor.getString(1)));
				t1.setTextColor(Color.BLACK);
				TextView t2 = new TextView(this);
				t2.setLayoutParams(lpTr2);
				t2.setText(checkNull(cursor.getString(2)));
				t2.setTextColor(Color.BLACK);
				tr.addView(t1);
				tr.addView(t2);	
				// The row tag holds the error_id that the click handler passes to the ErrorLog
				// screen as "errorId".
				tr.setTag(checkNull(cursor.getString(0)));
				tr.setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						String id = tr.getTag().toString();
						// CLEAR_TOP reuses an ErrorLog screen already on the back stack rather
						// than stacking another one.
						Intent intent = new Intent(Settings.this, ErrorLog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("errorId", id);
						startActivity(intent);		
					}
				});
				table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
								
				if(!cursor.moveToNext()){
					break;
				}
			}
		} 
		finally {
			if (cursor != null) cursor.close();
		}
	}
	
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		// The sync-now button shows only while the spinner's text is "Manual", and this check runs
		// before the early return, so it also applies to the initial selection.
		if(time_spinner.getSelectedItem().toString().equalsIgnoreCase("Manual")){
			syncNow_btn.setVisibility(View.VISIBLE);
		}
		else{
			syncNow_btn.setVisibility(View.GONE);
		}
		
		if(Integer.parseInt(time_position) == arg2){
			return;
		}
		
		time_position = String.valueOf(arg2);
		OpenHelper help = this.help;
		db = OpenHelper.getDataHelper(Settings.this);
		// All rows are deleted before the insert, so Setting always holds exactly one row, which
		// onCreate reads back.
		db.delete("Setting", null, null);		
		ContentValues values = new ContentValues();
		values.put("Time",time_spinner.getSelectedItemPosition());
		db.insert("Setting", null, values);
		int setTime = 5;
		// Maps positions 0 to 6 to 5, 10, 20, 30, 45, 60 and 0 minutes; any other position keeps
		// the 5-minute default.
		if (time_spinner.getSelectedItemPosition() == 0){ setTime = 5; }				
		else if (time_spinner.getSelectedItemPosition() == 1){ setTime = 10; }				
		else if (time_spinner.getSelectedItemPosition() == 2){ setTime = 20; }				
		else if (time_spinner.getSelectedItemPosition() == 3){ setTime = 30; }
		else if (time_spinner.getSelectedItemPosition() == 4){  setTime = 45; }
		else if (time_spinner.getSelectedItemPosition() == 5){  setTime = 60; }
		else if (time_spinner.getSelectedItemPosition() == 6){  setTime = 0; }	
		MyClass.setUploadFromTimesheet(getApplicationContext(), "0");
		Intent UploadDataService = new Intent(this, UploadService.class);	
		// Request code 0 and the same UploadService intent make this PendingIntent match any one
		// scheduled earlier, so the cancel below removes the old schedule before a new one is set.
		PendingIntent piDataUploadHeartBeatService = PendingIntent.getService(this, 0, UploadDataService, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)(this.getSystemService (Context.ALARM_SERVICE));
		
		 alarmManager.cancel(piDataUploadHeartBeatService);
		 if (setTime != 0){
			 // For example, position 3 gives 30 minutes, so the first upload fires 1,800,000 ms
			 // from now and then repeats every 1,800,000 ms; at 60 minutes the product is
			 // 3,600,000, well within int range. A value of 0 leaves the alarm cancelled.
			 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + setTime * 60000, setTime * 60000, piDataUploadHeartBeatService);		 
		 }
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	protected void onResume() {
		// Shows "Not synced" until a "last_sync" value exists in the "torderex" preferences.
		String lastSync = getSharedPreferences("torderex", MODE_PRIVATE).getString("last_sync", "Not synced");
		last_sync.setText("Last Synced: " + lastSync);
		// Rebuilding here, rather than only in onCreate, refreshes the log after returning from
		// the ErrorLog screen or a sync.
		setErrorLog();
		super.onResume();
	}
	
	
	public void onOff(View view) { 
		 SharedPreferences.Editor edit;
		 edit=spNotifications.edit();
        
	     // The view tag selects the preference: 0 is patrols, 1 is planned and 2 is reactive. Any
	     // other tag changes nothing but still commits an empty edit.
	     int tagId=Integer.parseInt(view.getTag().toString());
	 
	     switch (tagId) {
	     case 0:
			 int isOnPatrol = spNotifications.getInt("spNotiPatrolsOnOff", 0);	
			 if(isOnPatrol==0) { 
				 edit.putInt("spNotiPatrolsOnOff",1);
				 btnNotiPatrols.setText("ON");  
				 btnNotiPatrols.setBackgroundResource(R.drawable.dark_red);
			 } else {
				 edit.putInt("spNotiPatrolsOnOff",0);
				 btnNotiPatrols.setText("OFF"); 
				 btnNotiPatrols.setBackgroundResource(R.drawable.dark_gry);
			 }
	         break;

	     case 1:
			 int isOnPlanned = spNotifications.getInt("spNotiPlannedOnOff", 1);	
			 if(isOnPlanned==0) {
				 edit.putInt("spNotiPlannedOnOff",1);
				 btnNotiPlanned.setText("ON"); 
				 btnNotiPlanned.setBackgroundResource(R.drawable.dark_red);
			 } else {
				 edit.putInt("spNotiPlannedOnOff",0);
				 btnNotiPlanned.setText("OFF");
				 btnNotiPlanned.setBackgroundResource(R.drawable.dark_gry);
			 }
	         break;

		 case 2:
			 int isOnReactive = spNotifications.getInt("spNotiReactiveOnOff", 1);
			 if(isOnReactive==0) {
				 edit.putInt("spNotiReactiveOnOff",1);
				 btnNotiReactive.setText("ON");
				 btnNotiReactive.setBackgroundResource(R.drawable.dark_red);
			 } else {
				 edit.putInt("spNotiReactiveOnOff",0);
				 btnNotiReactive.setText("OFF");
				 btnNotiReactive.setBackgroundResource(R.drawable.dark_gry);
			 }
			 break;
	   }
	   // A single commit covers whichever case ran, so the stored flag and the button label change
	   // together.
	   edit.commit();
       
    }
	
	public void clearLog(View view) {

        // Deletes every ErrorLog row, and the rebuild then finds none and hides the section.
        OpenHelper.getDataHelper(getApplicationContext()).delete("ErrorLog", null, null);
        setErrorLog();
    }

	@Override
	protected void onDestroy() {
		// Each static is cleared only if it still points to this instance or its views, so a newer
		// Settings instance created before this one is destroyed keeps its references.
		if (UploadService.activity == this) { UploadService.activity = null; }
		if (last_sync != null && last_sync.getContext() == this) { last_sync = null; }
		if (bg_sync != null && bg_sync.getContext() == this) { bg_sync = null; }
		super.onDestroy();
	}
}
