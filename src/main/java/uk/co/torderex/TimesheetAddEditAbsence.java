/*
 * Lets the user add, edit or delete one absence line on a timesheet. The screen is in edit mode
 * when a TSheetVHoliday record comes in the intent and in add mode when only a day date does.
 * onCreate fills two spinners from parallel label and code arrays. setData then shows the mode,
 * and checkLock disables editing for a locked week. When connected, saving and deleting go to the
 * server through the two AsyncTask inner classes; otherwise they write straight to the local
 * tsheet_holiday table with IsSynced "0". The fields tSheetVHoliday, reasonCode and lengthCode
 * carry state between the form, the tasks and the local writers.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.tsheet.Dao.TSheetDGetDataFromLocal;
import uk.co.torderex.tsheet.Model.TSheetVHoliday;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

public class TimesheetAddEditAbsence extends MenuActivity implements View.OnClickListener
{
	/**
	 * Set to this activity in onCreate; the dialogs, adapters, database calls and tasks all take
	 * it as their Context.
	 */
	private Context context;
	private Activity activity;
	private LinearLayout llUpdate, llDelete;
	
	private ImageView imgDelete,imgUpdate;
	private Button btnDate;
	private TextView txtUpdate, txtAbsence;
	
	private Spinner spnrReason, spnrLength;
	
	/**
	 * The record being edited. It is null in add mode until an add succeeds; the add path then
	 * replaces it with the new row, so the next setData switches the screen to edit mode.
	 */
	private TSheetVHoliday tSheetVHoliday;
	/**
	 * reasonCode and lengthCode hold the codes for the current spinner choices and are set only by
	 * the spinner listeners. dayDate is read only in add mode and shown on the date button.
	 */
	private String reasonCode,lengthCode, dayDate;
	/**
	 * Index-aligned with the reason labels, so spinner position i gives code i. The label and code
	 * arrays must keep the same order and length.
	 */
	private ArrayList<String> arrReasonsCode;
	private ArrayList<String> arrLengthCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the calls below matters. getExData decides the mode, and the spinner setup
		// builds the code lists that setData searches. setData puts the date on the button that
		// checkLock reads. All the steps share one try, so an exception skips the rest.
		super.onCreate(savedInstanceState);
		activity=this;
		context = this;
		setTitle("Add/Edit Absence");
		
		setContentView(R.layout.ts_add_edit_absence);
		
		try
		{
			MyClass.setInternetPopup(context);
			getExData();
			getIds();
			setReg();
			setReasonSpinner();
			setLengthSpinner();
			setData();
			checkLock();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void getExData()
	{
		Intent intent = getIntent();
		
		try
		{
			// With no extras, getExtras gives null and the cast line throws. The exception is
			// caught, tSheetVHoliday stays null, and the screen opens in add mode.
			tSheetVHoliday = (TSheetVHoliday) intent.getExtras().getSerializable("TSheetVHoliday");
		}
		catch(Exception e) { e.printStackTrace(); }
		
		try
		{
			if(tSheetVHoliday == null)
			{
				// Read only in add mode; in edit mode the date comes from the record instead.
				dayDate = intent.getStringExtra("dayDate");
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	@Override
	protected void onResume() {

		super.onResume();
	}
	
	private void getIds()
	{
		try
		{
			llUpdate=  (LinearLayout)findViewById(R.id.llUpdate);
			txtAbsence = (TextView)findViewById(R.id.txtAbsence);
			txtUpdate = (TextView)findViewById(R.id.txtUpdate);
			llDelete = (LinearLayout)findViewById(R.id.llDelete);
			imgUpdate =  (ImageView)findViewById(R.id.imgUpdate);
			imgDelete =  (ImageView)findViewById(R.id.imgDelete);
			btnDate = (Button)findViewById(R.id.btnDate);
			spnrReason = (Spinner)findViewById(R.id.spnrReason);
			spnrLength = (Spinner)findViewById(R.id.spnrLength);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void checkLock()
	{
		try
		{
			// Uses the date text that setData placed on the button. The date is mapped to a week
			// and year, and that week's lock flag is checked. If the lookup throws, the exception
			// is caught and the controls stay enabled.
			String dt = btnDate.getText().toString().trim();
			
			TSheetDGetDataFromLocal tSheetDGetDataFromLocal = new TSheetDGetDataFromLocal();
			TSheetVWeekDetail obj = tSheetDGetDataFromLocal.getWeekYearFromDayDate(context,dt);
			boolean isLock = tSheetDGetDataFromLocal.isLocked(context, obj.getWeek().trim(), obj.getYear().trim());
			
			if(isLock)
			{
				// Hiding both action rows and disabling the spinners leaves a locked week
				// read-only on this screen.
				llUpdate.setVisibility(View.GONE);
				llDelete.setVisibility(View.GONE);
				spnrReason.setEnabled(false);
				spnrLength.setEnabled(false);
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void setReg()
	{
		try
		{
			imgUpdate.setOnClickListener(this);
			imgDelete.setOnClickListener(this);
			btnDate.setOnClickListener(this);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void setData()
	{
		try
		{
			if(tSheetVHoliday != null)
			{
				setTitle("Edit Absence");
				txtAbsence.setText("Edit Absence");
				llDelete.setVisibility(View.VISIBLE);
				// Maps stored codes back to spinner positions through the parallel code lists. For
				// example, an htype equal to the third reason code selects the third reason label.
				int selReason = arrReasonsCode.indexOf(tSheetVHoliday.getHtype().trim());
				int selLength = arrLengthCode.indexOf(tSheetVHoliday.getAllday().trim());
				
				// In edit mode the date shown comes from the record's dayDate, not from the
				// intent's dayDate extra.
				btnDate.setText(tSheetVHoliday.getDayDate().trim());
				spnrReason.setSelection(selReason);
				spnrLength.setSelection(selLength);
				txtUpdate.setText("Update");
				imgUpdate.setImageResource(R.drawable.scroll_complete);
			}
			else
			{
				// Add mode. After AddHolidayOffLine or a successful online create, tSheetVHoliday
				// is no longer null, so a later setData takes the edit branch above.
				setTitle("Add Absence");
				txtAbsence.setText("Add Absence");
				btnDate.setText(dayDate);
				llDelete.setVisibility(View.GONE);
				txtUpdate.setText("Add");
				imgUpdate.setImageResource(R.drawable.add_icon);
			}
			
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onClick(View v) {
		try
		{
			// The date button opens the picker with request code 13, and onActivityResult handles
			// the result.
			if(v.equals(imgUpdate))
			{
				chkValid();
			}
			else if(v.equals(imgDelete))
			{
				setConfirm();
			}
			else if(v.equals(btnDate))
			{
				startActivityForResult(new Intent(context,DateTimePicker.class),13);
			}	
		}
		catch(Exception e) { e.printStackTrace(); }
		
	}
	
	private void setReasonSpinner()
	{
		try
		{
			// Display labels; the codes on the next line are looked up by the same position.
			ArrayList<String> arrReasons = new ArrayList<String>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_REASONS));
			arrReasonsCode = new ArrayList<String>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_REASONS_CODE));
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item,arrReasons);

			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner
			spnrReason.setAdapter(dataAdapter);

			spnrReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
				{
					// The position chosen in the label list picks the code at the same index. The
					// stored code is trimmed.
					reasonCode = arrReasonsCode.get(position).trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void setLengthSpinner()
	{
		try
		{
			// Display labels for the absence length, index-aligned with the length codes on the
			// next line.
			ArrayList<String> arrLength = new ArrayList<String>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_LENGTH));
			arrLengthCode = new ArrayList<String>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_LENGTH_CODE));
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item,arrLength);

			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner
			spnrLength.setAdapter(dataAdapter);

			spnrLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
				{
					// Same position-to-code lookup as for the reason spinner, here for the length.
					lengthCode = arrLengthCode.get(position).trim();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void chkValid()
	{
		try
		{
			// The check compares the shown label with the placeholder text "none selected", not
			// the code. The reason is checked first, then the length, then the mode and
			// connectivity.
			if(spnrReason.getSelectedItem().toString().trim().equals("none selected"))
			{
				Toast.makeText(context, "Please select reason.", Toast.LENGTH_SHORT).show();
			}
			else if(spnrLength.getSelectedItem().toString().trim().equals("none selected"))
			{
				Toast.makeText(context, "Please select length.", Toast.LENGTH_SHORT).show();
			}
			else if(tSheetVHoliday == null)
			{
				// Add mode. Offline, a local row is inserted with hpid "0"; online, the create
				// task runs.
				if(!ConnectivityDetector.isConnectingToInternet(context))
				{
					AddHolidayOffLine();
				}
				else
				{
					new AsynkAddHoliday("1").execute();
				}
			}
			else
			{
				// A row not yet on the server (hpid "0") is changed locally, whether online or not.
				if(!ConnectivityDetector.isConnectingToInternet(context) || tSheetVHoliday.getHpid().trim().equals("0"))
				{
					UpdateHolidayOffLine();
				}
				else
				{
					new AsynkAddHoliday("0").execute();
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 13 is the date picker, which leaves its choice in DateTimePicker.date_time.
		if(requestCode==13 && resultCode==RESULT_OK)
		{
			// The picked value is converted to the display format for the button. In edit mode
			// hdate is also refreshed in server format, because UpdateHolidayOffLine writes hdate
			// from the record and not from the button. In add mode hdate is worked out from the
			// button text at save time.
			btnDate.setText(MyClass.dateForAuditList(DateTimePicker.date_time));
			if(tSheetVHoliday != null)
				tSheetVHoliday.setHdate(MyClass.getCallFormateDate(btnDate.getText().toString()));
		}
	}
	
	private void setConfirm()
	{
		try
		{
			// The Yes handler reads tSheetVHoliday.getHpid(), so confirming only works in edit
			// mode, when a record exists.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			// Setting Dialog Title
			alertDialog.setTitle("TordeRex");
			// Setting Dialog Icon
			alertDialog.setIcon(R.drawable.ic_launcher);
			// Setting Dialog Message
			alertDialog.setMessage("Are you sure?");
			// Setting Positive "Yes" Button
			alertDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.cancel();
							
							// Same split as for saving: offline changes, and rows not yet on the
							// server, go to the local table only; online ones go to the server first.
							if(!ConnectivityDetector.isConnectingToInternet(context) || tSheetVHoliday.getHpid().trim().equals("0"))
							{
								DeleteHolidayOffLine();
							}
							else
							{
								new AsynkDeleteHoliday().execute();
							}
						}
					});
			// Setting Negative "Cancel" Button
			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});

			// Showing Alert Message
			alertDialog.show();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void AddHolidayOffLine()
	{
		try
		{
			// hpid "0" marks a row that is not yet on the server. For such rows the added
			// timestamp acts as the local key, and UpdateHolidayOffLine and DeleteHolidayOffLine
			// match on it.
			tSheetVHoliday = new TSheetVHoliday();
			tSheetVHoliday.setHpid("0");
			tSheetVHoliday.setHdate(MyClass.getCallFormateDate(btnDate.getText().toString().trim()));
			tSheetVHoliday.setDayDate(btnDate.getText().toString().trim());
			tSheetVHoliday.setHtype(reasonCode);
			tSheetVHoliday.setAllday(lengthCode);
			tSheetVHoliday.setAdded(MyClass.getCurrentTimeStamp());
			
			MyClass myClass = new MyClass();
			String userId = myClass.getUserId(context);
			
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			
			ContentValues cv = new ContentValues();
			cv.put("hpid", tSheetVHoliday.getHpid());
			cv.put("uid", userId);
			cv.put("htype", tSheetVHoliday.getHtype());
			cv.put("allday", tSheetVHoliday.getAllday());
			cv.put("hdate", tSheetVHoliday.getHdate());
			// The status and approval columns start empty for a new local row.
			cv.put("stt", "");
			cv.put("appr1", "");
			cv.put("appr2", "");
			cv.put("a1not", "");
			cv.put("a2not", "");
			cv.put("added", tSheetVHoliday.getAdded());
			// IsSynced "0" marks the row as not yet sent, and isDelete "0" marks it as live.
			cv.put("IsSynced", "0");
			cv.put("isDelete", "0");
			
			db.insert("tsheet_holiday", null, cv);
			// This switches the form to edit mode. A second tap on update then takes the hpid "0"
			// path and updates this row by its added value instead of inserting a duplicate.
			setData();
			Toast.makeText(context, "Absence line added successfully.", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void UpdateHolidayOffLine()
	{
		try
		{
			// The codes come from the spinners. hdate was already kept current by
			// onActivityResult.
			tSheetVHoliday.setHtype(reasonCode);
			tSheetVHoliday.setAllday(lengthCode);
			
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			
			ContentValues cv = new ContentValues();
			cv.put("htype", tSheetVHoliday.getHtype());
			cv.put("allday", tSheetVHoliday.getAllday());
			cv.put("hdate", tSheetVHoliday.getHdate());
			cv.put("IsSynced", "0");
			
			// Rows never uploaded are matched by their added timestamp; server rows are matched by
			// hpid.
			if(tSheetVHoliday.getHpid().trim().equals("0"))
			{
				db.update("tsheet_holiday", cv, "added=?", new String[]{tSheetVHoliday.getAdded()});
			}
			else
			{
				db.update("tsheet_holiday", cv, "hpid=?", new String[]{tSheetVHoliday.getHpid().trim()});
			}
			setData();
			Toast.makeText(context, "Absence line updated successfully.", Toast.LENGTH_SHORT).show();
			// setData refreshes the labels just before the screen closes.
			finish();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private void DeleteHolidayOffLine()
	{
		try
		{
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			
			// A row that never reached the server is removed outright. A server row is only
			// flagged with isDelete "1" and IsSynced "0", so the deletion stays pending in the
			// table.
			if(tSheetVHoliday.getHpid().trim().equals("0"))
			{
				db.delete("tsheet_holiday", "added=?", new String[]{tSheetVHoliday.getAdded()});
			}
			else
			{
				ContentValues cv =new ContentValues();
				cv.put("isDelete", "1");
				cv.put("IsSynced", "0");
				
				db.update("tsheet_holiday", cv, "hpid=?", new String[]{tSheetVHoliday.getHpid().trim()});
			}
			Toast.makeText(context, "Absence line deleted successfully.", Toast.LENGTH_SHORT).show();
			finish();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public class AsynkDeleteHoliday extends AsyncTask<String, String, String> {

		/**
		 * These fields are filled in onPreExecute on the UI thread before doInBackground reads
		 * them.
		 */
		private ProgressDialog progressDialog = null;
		private String userId, tokan, baseUrl;
		private JSONObject jsonAuth = null;
		private String response;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(context, "",
						"Please wait...", true, false);

				MyClass myClass = new MyClass();
				baseUrl = myClass.getBaseUrl(context);
				userId = myClass.getUserId(context);
				tokan =MyClass.getToken(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// The token and user id go in the query string, and the record's hpid is posted as
				// "id".
				String Url = baseUrl
						+ "/api/data.php?s=api&t=holiday&q=delete&token="
						+ tokan + "&uid=" + userId;

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", tSheetVHoliday.getHpid().trim()));
				jsonAuth = JSONParser.getJSONFromUrl(Url, nameValuePairs);

				try {

					if (jsonAuth != null && jsonAuth.has("response")) {

						// response is set only when the JSON has "response" and its "error" value
						// is the text "null". Otherwise response stays null, and onPostExecute
						// falls back to the local soft delete. A missing "error" key throws here,
						// which is caught and has the same effect.
						String err = jsonAuth.getString("error");
						if (err.trim().equals("null")) {
							response = jsonAuth.getString("response");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// Kept in its own try so that a failed dismiss does not skip the result handling
				// below.
				progressDialog.dismiss();
			} catch (Exception e) {

			}

			try {

				// The local row is removed on a "true" response; on any other result the deletion
				// is flagged locally so it can be sent later.
				if (response != null && response.trim().equals("true")) {
					SQLiteDatabase db = OpenHelper.getDataHelper(context);
					// The server confirmed the delete, so the local row with this hpid is removed
					// for good.
					db.delete("tsheet_holiday", "hpid=?", new String[]{tSheetVHoliday.getHpid().trim()});
					finish();
				} else {
					DeleteHolidayOffLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	public class AsynkAddHoliday extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = null;
		private String userId, tokan, baseUrl;
		private JSONObject jsonAuth = null;
		/**
		 * "1" means create and "0" means update. The value picks the URL, whether an id is posted,
		 * how the response is judged, and whether onPostExecute closes the screen.
		 */
		private String isAdd;
		/**
		 * Set to true only after the local table has been written with the server's result.
		 */
		private boolean isSaved = false;

		public AsynkAddHoliday(String isAdd) {
			this.isAdd = isAdd;
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(context, "",
						"Please wait...", true, false);

				MyClass myClass = new MyClass();
				baseUrl = myClass.getBaseUrl(context);
				userId = myClass.getUserId(context);
				tokan =MyClass.getToken(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				String Url = "";

				if (isAdd.trim().equals("1")) {
					Url = baseUrl
							+ "/api/data.php?s=api&t=holiday&q=create&token="
							+ tokan + "&uid=" + userId;

				} else {
					Url = baseUrl
							+ "/api/data.php?s=api&t=holiday&q=update&token="
							+ tokan + "&uid=" + userId;
				}

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				if (!isAdd.trim().equals("1")) {
					// Only an update sends the existing record's id; a create gets its id back in
					// the response.
					nameValuePairs.add(new BasicNameValuePair("id", tSheetVHoliday.getHpid().trim()));
				}

				nameValuePairs.add(new BasicNameValuePair("array[uid]", userId));
				// The date is the button text converted to server format. The reason and length
				// are the codes from the current spinner selections.
				nameValuePairs.add(new BasicNameValuePair("array[hdate]", MyClass.getCallFormateDate(btnDate.getText().toString().trim())));
				nameValuePairs.add(new BasicNameValuePair("array[htype]", reasonCode));
				nameValuePairs.add(new BasicNameValuePair("array[allday]", lengthCode));

				jsonAuth = JSONParser.getJSONFromUrl(Url, nameValuePairs);

				try {

					if (jsonAuth != null && jsonAuth.has("response")) {

						String err = jsonAuth.getString("error");
						if (err.trim().equals("null")) {

							String response = jsonAuth.getString("response");
							boolean isOk = false;
							// For a create the server answers with the new record id, so any
							// response other than "false" counts as success; for an update only
							// "true" does. When isOk is true the local table is written below.
							if (isAdd.trim().equals("1")) {
								if (!response.trim().equals("false")) {
									isOk = true;
								}
							} else {
								if (response.trim().equals("true")) {
									isOk = true;
								}
							}

							if (isOk) {
								
								if(isAdd.trim().equals("1"))
								{
									// For a create a fresh record is built around the id the
									// server returned, and it replaces the null tSheetVHoliday.
									tSheetVHoliday = new TSheetVHoliday();
									tSheetVHoliday.setHpid(response.trim());
									tSheetVHoliday.setHdate(MyClass.getCallFormateDate(btnDate.getText().toString().trim()));
									tSheetVHoliday.setDayDate(btnDate.getText().toString().trim());
								}
								
								tSheetVHoliday.setHtype(reasonCode);
								tSheetVHoliday.setAllday(lengthCode);
								
								SQLiteDatabase db = OpenHelper.getDataHelper(context);
								
								ContentValues cv = new ContentValues();
								cv.put("hpid", tSheetVHoliday.getHpid());
								cv.put("uid", userId);
								cv.put("htype", tSheetVHoliday.getHtype());
								cv.put("allday", tSheetVHoliday.getAllday());
								cv.put("hdate", tSheetVHoliday.getHdate());
								
								// Only a create fills in the remaining columns. An update writes
								// just the id, user, type, length and date.
								if(isAdd.trim().equals("1"))
								{
									cv.put("stt", "");
									cv.put("appr1", "");
									cv.put("appr2", "");
									cv.put("a1not", "");
									cv.put("a2not", "");
									cv.put("added", "");
									cv.put("isDelete", "0");
								}
								
								// This is an upsert keyed on hpid. For example, a newly created
								// server id with no local row is inserted, while an existing one
								// is updated in place.
								Cursor cur = db.rawQuery("Select * from tsheet_holiday where hpid=?", new String[]{tSheetVHoliday.getHpid().trim()});
								try
								{
									if(cur.getCount() > 0)
									{
										db.update("tsheet_holiday", cv, "hpid=?", new String[]{tSheetVHoliday.getHpid().trim()});
									}
									else
									{
										db.insert("tsheet_holiday", null, cv);
									}
								}
								finally
								{
									if(cur != null)
									{
										cur.close();
									}
								}
								isSaved = true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				progressDialog.dismiss();
			} catch (Exception e) {

			}

			try {
				// setData runs before the branch for both kinds. A refused create leaves
				// tSheetVHoliday null, so the add form stays on screen and nothing is stored
				// locally.
				setData();
				// An update closes the screen whatever the server answered; a refused update is
				// first saved locally for the next sync. An add stays open, and if the create
				// succeeded setData now shows it in edit mode.
				if(isAdd.trim().equals("0"))
				{
					if(!isSaved)
					{
						UpdateHolidayOffLine();
					}
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
