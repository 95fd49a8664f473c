/*
 * Runs one screen for adding a timesheet job line or editing or deleting an existing one. onCreate
 * reads either a TSheetVDayView (an existing line) or a dayDate string (a new line) from the
 * intent, binds the views, fills the form, builds the job spinner and locks the form when the
 * line's week is locked. Saving validates the form first. Online, AsynkAddLine creates or updates
 * the line on the server and then mirrors it into the local tsheet_job_lines table; offline,
 * AsynkUpdateLine writes an edit locally with IsSynced "0", and a new line is refused. The shared
 * field tSheetVDayView decides the mode: null means add, and a successful create fills it so the
 * screen switches to edit.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.tsheet.Dao.TSheetDGetDataFromLocal;
import uk.co.torderex.tsheet.Dao.TSheetDownloadDataFromServer;
import uk.co.torderex.tsheet.Model.TSheetVDayView;
import uk.co.torderex.tsheet.Model.TSheetVJobSpnrData;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

/**
 * A single onClick serves the update, delete, no-job-id and date views that setReg registers; the
 * job spinner uses its own listener.
 */
public class TimesheetEditJobView extends MenuActivity implements View.OnClickListener{

	/**
	 * Both fields point at this activity; the inner AsyncTask classes and the dialog listeners use
	 * them in place of an outer-class reference.
	 */
	private Activity activity = this;
	private Context context = this;
	
	private Button btnDate;
	private TextView txtCustomer,txtDescr,txtUpdate,txtJob;
	private EditText btnJobId,edtHours,edtTravel,edtMiles,edtDescriptionOfWork;
	private Spinner spnrJobs;
	private ImageView imgUpdate,imgDelete,imgNoJobId;
	private LinearLayout llUpdate,llJob,llDelete,llDescriptionOfWork;
	/**
	 * Holds the line being edited, or null while adding; most branches pick add or edit behaviour
	 * by testing it, and AsynkAddLine fills it after a successful create.
	 */
	private TSheetVDayView tSheetVDayView;
	/**
	 * Holds the date of a new line. It is read from the intent only when no line was passed, and
	 * the date picker replaces it.
	 */
	private String dayDate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Edit Job Line");
		setContentView(R.layout.ts_edit_job_view);
		try
		{
			MyClass.setInternetPopup(context);
			// The order of these steps matters: setData needs the fields read by getExData and the
			// views bound by getIds; setJobSpinner reads the job id that setData wrote; checkLock
			// reads the date that setData put on btnDate. All the steps share one try, so an
			// exception in one skips every later step.
			getExData();
			getIds();
			setReg();
			setData();
			setJobSpinner();
			checkLock();
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}
   
	
	/**
	 * If the extras are missing or the extra is not a TSheetVDayView, the exception is printed and
	 * tSheetVDayView stays null, which puts the screen in add mode.
	 */
	private void getExData() {
		Intent intent=getIntent();
		try
		{
			tSheetVDayView =(TSheetVDayView) intent.getExtras().getSerializable("TSheetVDayView");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			// dayDate is taken only in add mode; in edit mode setData reads the date from the line
			// itself.
			if(tSheetVDayView==null)
				dayDate=intent.getStringExtra("dayDate");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * findViewById returns null for an id that is absent from ts_edit_job_view, and that null
	 * later fails inside whichever step uses the view.
	 */
	private void getIds() {
		try
		{
			llUpdate=(LinearLayout)findViewById(R.id.llUpdate);
			txtUpdate=(TextView)findViewById(R.id.txtUpdate);
			llJob=(LinearLayout)findViewById(R.id.llJob);
			llDelete=(LinearLayout)findViewById(R.id.llDelete);
			imgUpdate=(ImageView)findViewById(R.id.imgUpdate);
			imgDelete=(ImageView)findViewById(R.id.imgDelete);
			txtJob=(TextView)findViewById(R.id.txtJob);
			txtCustomer=(TextView)findViewById(R.id.txtCustomer);
			txtDescr=(TextView)findViewById(R.id.txtDescr);
			btnJobId=(EditText)findViewById(R.id.btnJobId);
			btnDate=(Button)findViewById(R.id.btnDate);
			edtHours=(EditText)findViewById(R.id.edtHours);
			edtTravel=(EditText)findViewById(R.id.edtTravel);
			edtMiles=(EditText)findViewById(R.id.edtMiles);
			spnrJobs=(Spinner)findViewById(R.id.spnrJobs);
			imgNoJobId=(ImageView)findViewById(R.id.imgNoJobId);
			edtDescriptionOfWork=(EditText)findViewById(R.id.edtDescriptionOfWork);
			llDescriptionOfWork=(LinearLayout)findViewById(R.id.llDescriptionOfWork); 
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds the week and year of the date shown on btnDate and asks the local store whether that
	 * week is locked. A locked week hides update and delete and disables the job id, hours, travel
	 * and miles fields.
	 */
	private void checkLock() {
		try
		{			
			// This local variable shadows the dayDate field, which this method leaves unchanged.
			String dayDate=btnDate.getText().toString().trim();
			TSheetDGetDataFromLocal dataFromLocal=new TSheetDGetDataFromLocal();
			// If no week detail comes back, the NullPointerException is caught here and the form
			// stays editable.
			TSheetVWeekDetail weekDetail=dataFromLocal.getWeekYearFromDayDate(context, dayDate);
			boolean isLock=dataFromLocal.isLocked(context, weekDetail.getWeek().trim(), weekDetail.getYear().trim());
			if(isLock)
			{
				llUpdate.setVisibility(View.GONE);
				llDelete.setVisibility(View.GONE);				
				btnJobId.setEnabled(false);
				edtHours.setEnabled(false);
				edtTravel.setEnabled(false);
				edtMiles.setEnabled(false);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Only these four views get this activity as their click listener; any other view tapped does
	 * nothing in onClick.
	 */
	private void setReg() {
		try
		{
			imgUpdate.setOnClickListener(this);
			imgDelete.setOnClickListener(this);	
			imgNoJobId.setOnClickListener(this);
			btnDate.setOnClickListener(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	/**
	 * Fills the form in edit mode when the line has a non-blank job line id, and otherwise sets up
	 * add mode from dayDate. onCreate calls it, and both save tasks call it again after saving.
	 * After a create, tSheetVDayView has its new id, so this call redraws the screen in edit mode.
	 */
	private void setData() {
		try
		{
			if(tSheetVDayView!=null&&tSheetVDayView.getJobLineId()!=null&&!tSheetVDayView.getJobLineId().trim().equals(""))
			{
				setTitle("Edit Job Line");
				llDelete.setVisibility(View.VISIBLE);
				txtCustomer.setVisibility(View.VISIBLE);
				txtDescr.setVisibility(View.VISIBLE);
				
				// An empty job id marks a line saved with no job id: the checkbox is shown
				// checked, its tag is set to "1", and the description of work becomes visible.
				if(tSheetVDayView.getJid().trim().equals(""))
				{
					txtJob.setText("No Job Id");
					imgNoJobId.setImageResource(R.drawable.checkbox_checked);
					imgNoJobId.setTag("1");
					llDescriptionOfWork.setVisibility(View.VISIBLE);
				}
				else
					txtJob.setText("Job "+tSheetVDayView.getJid().trim());
				// Each optional text has its own try, so a null from a getter clears only that one
				// field.
				try
				{
					txtCustomer.setText(tSheetVDayView.getCustName().trim());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				try
				{
					// The literal text "null", as opposed to a null reference, is shown as an
					// empty field.
					if(!tSheetVDayView.getJob_description().trim().equals("null"))
					txtDescr.setText(tSheetVDayView.getJob_description().trim());
					else
					txtDescr.setText("");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				try
				{
					if(!tSheetVDayView.getDescr().trim().equals("null"))
						edtDescriptionOfWork.setText(tSheetVDayView.getDescr().trim());
					else
						edtDescriptionOfWork.setText("");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// The job id is written to btnJobId before setJobSpinner runs, because the spinner
				// reads it to choose its starting selection.
				btnJobId.setText(tSheetVDayView.getJid().trim());
				btnDate.setText(tSheetVDayView.getDayDate().trim());
				edtHours.setText(tSheetVDayView.getValueH().trim());
				edtTravel.setText(tSheetVDayView.getValueT().trim());
				edtMiles.setText(tSheetVDayView.getValueM().trim());	
				
				txtUpdate.setText("Update");
				imgUpdate.setImageResource(R.drawable.scroll_complete);
			}
			else
			{
				setTitle("Add Job Line");
				// In add mode dayDate must not be null; if it is, the exception skips the rest of
				// the add-mode setup.
				btnDate.setText(dayDate.trim());
				llDelete.setVisibility(View.GONE);
				txtUpdate.setText("Add");
				imgUpdate.setImageResource(R.drawable.add_icon);
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		
		try
		{
			// Views are matched by identity against the fields bound in getIds.
			if(v.equals(imgUpdate))
			{
				hideSoftKeyboard();
				chkValid();
			}
			else if(v.equals(imgDelete))
			{
				setConfirm();
			}
			else if(v.equals(imgNoJobId))
			{
				// The tag holds the "no job id" checkbox state: "0" unchecked, "1" checked
				int id=Integer.parseInt(imgNoJobId.getTag().toString());
				if(id==0)
				{
					imgNoJobId.setImageResource(R.drawable.checkbox_checked);
					imgNoJobId.setTag("1");
					llDescriptionOfWork.setVisibility(View.VISIBLE);
				}
				else {
					imgNoJobId.setImageResource(R.drawable.checkbox);
					imgNoJobId.setTag("0");
					llDescriptionOfWork.setVisibility(View.GONE);
				}
			}
			else if(v.equals(btnDate))
			{
				// Request code 13 is the one onActivityResult checks for the picked date.
				startActivityForResult(new Intent(context,DateTimePicker.class),13);
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
		
	}
	
	/**
	 * The job spinner lists the local jobs; picking one fills the job id.
	 */
	private void setJobSpinner() {
		try
		{
			// getJobList receives the job id currently in btnJobId, and its getSelectPos result
			// sets the starting selection.
			final TSheetVJobSpnrData jobs=new TSheetDGetDataFromLocal().getJobList(context, btnJobId.getText().toString());
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, jobs.getArrJobs());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrJobs.setAdapter(adapter);
			spnrJobs.setSelection(jobs.getSelectPos());
			spnrJobs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is skipped, so choosing the first entry leaves the job id as it
					// was. The same position indexes both getArrJobs and gettSheetVJobInfos, so
					// the two lists must stay in step.
					if(position>0)
						btnJobId.setText(jobs.gettSheetVJobInfos().get(position).getJid().trim());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the date picker result is handled. The chosen value is read from the static
		// DateTimePicker.date_time, not from the returned intent.
		if(requestCode==13)
		{

			if ((resultCode == RESULT_OK)) {

				btnDate.setText(MyClass.dateForAuditList(DateTimePicker.date_time));
				// The picked date becomes the line's date: dayDate for a new line, tstamp for an
				// existing one.
				dayDate=btnDate.getText().toString();
				if(tSheetVDayView!=null)
					tSheetVDayView.setTstamp(DateTimePicker.date_time);
			}
		}
		// super still runs for every request code, including 13.
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void hideSoftKeyboard() {
		try
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus; the NullPointerException is
			// caught and the keyboard is left as it is.
			imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	/**
	 * Checks the form in this order and stops at the first failure: a job id is needed unless the
	 * no-job-id box is checked; at least one of hours or travel is needed; miles is needed; hours
	 * and travel must each be no more than 24. It then picks the save task from the mode and
	 * connectivity.
	 */
	private void chkValid() {
		try
		{
			int id=Integer.parseInt(imgNoJobId.getTag().toString());
			if(btnJobId.getText().toString().trim().equals("")&&id==0)
			{
				Toast.makeText(context, "Please enter job id.", Toast.LENGTH_SHORT).show();
			}
			else if(edtHours.getText().toString().trim().equals("")&&edtTravel.getText().toString().trim().equals(""))
			{
				Toast.makeText(context, "Please enter value of hours or travel.", Toast.LENGTH_SHORT).show();
			}
			else if(edtMiles.getText().toString().trim().equals(""))
			{
				Toast.makeText(context, "Please enter value of miles.", Toast.LENGTH_SHORT).show();			
			}
			else
			{
				// An empty hours or travel counts as 0, so hours "" with travel "2" passes. Text
				// that cannot be parsed throws, and the outer catch ends validation without a
				// toast.
				float lngHours=0,lngTravel=0;				 
				if(!edtTravel.getText().toString().trim().equals(""))
					lngTravel=Float.parseFloat(edtTravel.getText().toString().trim());
				if(!edtHours.getText().toString().trim().equals(""))
					lngHours=Float.parseFloat(edtHours.getText().toString().trim());
				// The test is strictly greater than 24, so exactly 24 passes and 24.5 is rejected.
				if(lngHours>24)
				{
					Toast.makeText(context, "Hours should be less than 24 hours.", Toast.LENGTH_SHORT).show();
				}
				else if(lngTravel>24)
				{
					Toast.makeText(context, "Travel should be less than 24 hours.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// A new line needs a connection; offline, only the dialog is shown and nothing
					// is saved.
					if(tSheetVDayView==null)
					{
						if (!ConnectivityDetector.isConnectingToInternet(context)) 
						{
							DialogueManager.showDialogue(context,"Internet connection is not available.");
						}						
						else
							new AsynkAddLine("1").execute();
							
					}
					else
					{
						// Offline edits are saved locally and flagged as not yet synced
						if (!ConnectivityDetector.isConnectingToInternet(context)) 
						{
							new AsynkUpdateLine().execute();
						}						
						else
							new AsynkAddLine("0").execute();
					}
				}
				
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Asks for confirmation before deleting. The delete row is hidden in add mode, so
	 * tSheetVDayView is set whenever this runs.
	 */
	private void setConfirm() {
		try
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("TordeRex");
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setMessage("Are you sure?");
			alertDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
							if (!ConnectivityDetector
									.isConnectingToInternet(context)) {								
								// Offline: mark the line as deleted so it is removed on the next sync
								SQLiteDatabase db=OpenHelper.getDataHelper(context);
								ContentValues values=new ContentValues();
								values.put("isDelete", "1");
								values.put("IsSynced", "0");
								// The row stays in the table, marked by isDelete "1" and IsSynced
								// "0", and the screen closes straight away.
								db.update("tsheet_job_lines", values, "id=?", new String[]{tSheetVDayView.getJobLineId().trim()});
								Toast.makeText(context, "Job line deleted successfully.", Toast.LENGTH_SHORT).show();
								finish();
							}else {
								// Online, the local row is removed only after the server confirms.
								new AsynkDeleteLine().execute();
							}	
						}
					});
			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});

			alertDialog.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Saves an edit offline. It copies the form into tSheetVDayView, refreshes the customer from
	 * the local job table, formats the numbers and updates the existing row with IsSynced "0".
	 * doInBackground returns "0" on failure and null on success.
	 */
	public class AsynkUpdateLine extends AsyncTask<String, String, String>	{		
		private ProgressDialog progressDialog;	
		private String userId;
		@Override
		protected void onPreExecute() {
			try
			{
				progressDialog = ProgressDialog.show(context, "","Please wait...", true,false);
				MyClass myClass=new MyClass();
				// The user id is read on the UI thread before the background step writes it into
				// the row.
				userId=myClass.getUserId(context);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			
			
			super.onPreExecute();
		}

		@Override		
		protected String doInBackground(String... param) {
			try
			{
				tSheetVDayView.setJid(btnJobId.getText().toString().trim());
				tSheetVDayView.setValueH(edtHours.getText().toString().trim());
				tSheetVDayView.setValueM(edtMiles.getText().toString().trim());
				tSheetVDayView.setValueT(edtTravel.getText().toString().trim());
				tSheetVDayView.setDescr(edtDescriptionOfWork.getText().toString().trim());
				String noJObId="";
				SQLiteDatabase db = OpenHelper.getDataHelper(context);
				// A non-blank job id looks up the customer in tsheet_job_information. A blank job
				// id marks the line with no_job_id "Y", whatever state the checkbox is in.
				if(!btnJobId.getText().toString().trim().equals(""))
				{
					Cursor cursorJobInfo=db.rawQuery("SELECT * FROM tsheet_job_information where jid=?", new String[]{btnJobId.getText().toString().trim()});
					// An id with no local job record clears the customer id and name rather than
					// keeping the old ones.
					if(cursorJobInfo.getCount()>0)
					{
						cursorJobInfo.moveToFirst();
						tSheetVDayView.setCustId(cursorJobInfo.getString(cursorJobInfo.getColumnIndex("cid")).trim());
						tSheetVDayView.setCustName(cursorJobInfo.getString(cursorJobInfo.getColumnIndex("customer_name")).trim());
						
					}
					else
					{
						tSheetVDayView.setCustId("");
						tSheetVDayView.setCustName("");
					}
					cursorJobInfo.close();
				}
				else
				{
					noJObId="Y";
					tSheetVDayView.setCustId("");
					tSheetVDayView.setCustName("");
				}
				
				ContentValues values = new ContentValues();
				values.put("id", tSheetVDayView.getJobLineId().trim());
				values.put("uid", userId);
				values.put("tstamp", tSheetVDayView.getTstamp().trim());
				// jid and no_job_id exclude each other, and the description of work is written
				// only for lines with no job id.
				if(noJObId.trim().equals(""))
				{
					values.put("jid", tSheetVDayView.getJid().trim());
					values.put("no_job_id", "");
				}
				else
				{
					values.put("jid", "");
					values.put("no_job_id", noJObId);
					values.put("description", tSheetVDayView.getDescr().trim());
				}
								
				// Values are stored with two decimals. For example, "7.5" becomes "7.50" and "3"
				// becomes "3.00"; an empty hours or travel becomes "0.00".
				DecimalFormat myFormatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
				// The "0" prefix lets an empty value parse, since "" becomes "0". Miles has no
				// prefix because chkValid already requires it. A value such as "-1" becomes "0-1",
				// which throws, and the task reports failure.
				String hr=myFormatter.format(Double.parseDouble("0"+tSheetVDayView.getValueH().trim())).trim();
				String tr=myFormatter.format(Double.parseDouble("0"+tSheetVDayView.getValueT().trim())).trim();
				String mi=myFormatter.format(Double.parseDouble(tSheetVDayView.getValueM().trim())).trim();
				values.put("hours",hr);
				values.put("travel", tr);
				values.put("miles", mi);
				tSheetVDayView.setValueH(hr);
				tSheetVDayView.setValueT(tr);
				tSheetVDayView.setValueM(mi);
				values.put("IsSynced", "0");
				db.update("tsheet_job_lines", values, "id=?", new String[]{tSheetVDayView.getJobLineId().trim()});
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any failure returns "0"; onPostExecute treats every non-null result as an error.
				return "0";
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
			try
			{
				if(result!=null)
				{
					Toast.makeText(context, "Job line could not be updated.", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(context, "Job line updated successfully.", Toast.LENGTH_SHORT).show();
				// setData redraws the form from the formatted values just before the screen
				// closes.
				setData();
				finish();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();			
			}			
			
		}

	}
	
	/**
	 * Deletes the line on the server and then removes the local row. The row is touched only when
	 * the server's response is the string "true".
	 */
	public class AsynkDeleteLine extends AsyncTask<String, String, String>	{		
		private ProgressDialog progressDialog;
		private String response,userId;
 
		private JSONObject jsonAuth = null;
		private String baseUrl,tokan;
		@Override
		protected void onPreExecute() {
			try
			{
				progressDialog = ProgressDialog.show(context, "","Please wait...", true,false);
				MyClass myClass=new MyClass();
				baseUrl=myClass.getBaseUrl(context);
				userId=myClass.getUserId(context);
				tokan = MyClass.getToken(context);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			
			
			super.onPreExecute();
		}

		@Override		
		protected String doInBackground(String... param) {
			try
			{
				 									
				// The token and user id go in the query string, and the line id is sent as a
				// name-value pair.
				String finalUrl =baseUrl + "/api/data.php?s=api&t=job_line&q=delete&token="+tokan+"&uid="+userId;
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();		
				nvps.add(new BasicNameValuePair("id", tSheetVDayView.getJobLineId().trim()));				
				jsonAuth=JSONParser.getJSONFromUrl(finalUrl,nvps);	            
	            try
	            {
		            // The response counts only when the "error" value is the text "null". If the
		            // "error" key is missing, getString throws, the exception is caught, and
		            // response stays null.
		            if(jsonAuth!=null&&jsonAuth.has("response"))
		            {
		            	String error=jsonAuth.getString("error");;		            	
		            	if(error.trim().equals("null"))			            	
		            	{		            	
		            		response=jsonAuth.getString("response");		            							
						}						
		            }
	            }
	            catch (Exception ex)
				{
					ex.printStackTrace();
				}
					
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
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
			try
			{
				// Any outcome other than "true" only dismisses the progress dialog; the screen
				// stays open and no message is shown.
				if(response!=null&&response.trim().equals("true"))
				{
					SQLiteDatabase db = OpenHelper.getDataHelper(context);
					db.delete("tsheet_job_lines", "id=?", new String[]{tSheetVDayView.getJobLineId().trim()});
					finish();
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();			
			}
			
			
		}

	}
	
	
	/**
	 * Sends the form to the server, creating a line when isAdd is "1" and updating one when it is
	 * "0". On success it copies the saved line into tSheetVDayView and upserts it into
	 * tsheet_job_lines. msg keeps the server's error message so it can be shown afterwards.
	 */
	public class AsynkAddLine extends AsyncTask<String, String, String>	{		
		private ProgressDialog progressDialog;
		private String userId,isAdd,msg;	
 
		private JSONObject jsonAuth = null;
		private String baseUrl,tokan;
		public AsynkAddLine(String isAdd) {
			this.isAdd=isAdd;
		}
		@Override
		protected void onPreExecute() {
			try
			{
				progressDialog = ProgressDialog.show(context, "","Please wait...", true,false);
				MyClass myClass=new MyClass();
				baseUrl=myClass.getBaseUrl(context);
				userId=myClass.getUserId(context);
				tokan = MyClass.getToken(context);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			
			
			super.onPreExecute();
		}

		@Override		
		protected String doInBackground(String... param) {
			try
			{
				
				String finalUrl;
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();	
				
				// Create sends no id; update sends the existing line id along with the fields.
				if(isAdd.trim().equals("1"))	
					finalUrl =baseUrl + "/api/data.php?s=api&t=job_line&q=create&token="+tokan+"&uid="+userId;
				else
				{
					finalUrl =baseUrl + "/api/data.php?s=api&t=job_line&q=update&token="+tokan+"&uid="+userId;
					nvps.add(new BasicNameValuePair("id", tSheetVDayView.getJobLineId().trim()));	
				}
					
				// no_job_id is sent only when the job id is blank and the checkbox tag is 1; a
				// typed job id is sent as jid even when the box is checked.
				int id=Integer.parseInt(imgNoJobId.getTag().toString());
				if(btnJobId.getText().toString().trim().equals("")&&id==1)
				{
					nvps.add(new BasicNameValuePair("array[no_job_id]", "Y"));
					nvps.add(new BasicNameValuePair("array[description]", edtDescriptionOfWork.getText().toString().trim()));
				}
				else
				nvps.add(new BasicNameValuePair("array[jid]", btnJobId.getText().toString().trim()));				
				
				// The server gets the raw text of these fields, while the local copy below is
				// formatted to two decimals.
				nvps.add(new BasicNameValuePair("array[travel]", edtTravel.getText().toString().trim()));
				nvps.add(new BasicNameValuePair("array[hours]", edtHours.getText().toString().trim()));
				nvps.add(new BasicNameValuePair("array[miles]", edtMiles.getText().toString().trim()));
				
				// The server gets a timestamp: the new line's date at midnight, or the line's own.
				nvps.add(new BasicNameValuePair("array[tstamp]", tSheetVDayView==null?MyClass.getCallFormateDate(dayDate.trim())+" 00:00:00":tSheetVDayView.getTstamp().trim()));
				
				jsonAuth=JSONParser.getJSONFromUrl(finalUrl,nvps);	            
	            try
	            {
		            if(jsonAuth!=null&&jsonAuth.has("response"))
		            {
		            	// error defaults to "" when the key is missing. That value is not "null",
		            	// so the reply is handled as an error; getJSONObject("error") then throws,
		            	// and msg stays null.
		            	String error="";
		            	try
		            	{
		            		error=jsonAuth.getString("error");
		            	}
		            	catch (Exception ex)
						{
							ex.printStackTrace();
						}
		            	
		            	if(error.trim().equals("null"))			            	
		            	{		            	
		            		String response=jsonAuth.getString("response");		            		
		            		// On create the response is the new line id; on update it is "true"
		            		boolean isOk=false;
		            		if(isAdd.trim().equals("1"))
		            		{
		            			if(!response.trim().equals("false"))
		            				isOk=true;
		            		}		            			
		            		else if(response.trim().equals("true"))
		            			isOk=true;
		            		
		            		// Only a confirmed save touches tSheetVDayView or the local database.
		            		if(isOk)
		            		{
		            			if(isAdd.trim().equals("1"))
		            			{
		            				// A fresh line object is built from the server's new id and
		            				// dayDate. This makes tSheetVDayView non-null, so later saves
		            				// from this screen take the update path.
		            				tSheetVDayView = new TSheetVDayView();
		            				tSheetVDayView.setJobLineId(response.trim());
		            				tSheetVDayView.setDayDate(dayDate);
		            				tSheetVDayView.setJob_description(txtDescr.getText().toString().trim());
		            				tSheetVDayView.setTstamp(MyClass.getCallFormateDate(dayDate.trim())+" 00:00:00");
		            			}
		            			tSheetVDayView.setDescr(edtDescriptionOfWork.getText().toString().trim());
		            			tSheetVDayView.setJid(btnJobId.getText().toString().trim());
								
								tSheetVDayView.setValueH(edtHours.getText().toString().trim());
								tSheetVDayView.setValueM(edtMiles.getText().toString().trim());
								tSheetVDayView.setValueT(edtTravel.getText().toString().trim());
								
								SQLiteDatabase db = OpenHelper.getDataHelper(context);
								Cursor cursorJobInfo=db.rawQuery("SELECT * FROM tsheet_job_information where jid=?", new String[]{btnJobId.getText().toString().trim()});
								if(cursorJobInfo.getCount()>0)
								{
									cursorJobInfo.moveToFirst();
									tSheetVDayView.setCustId(cursorJobInfo.getString(cursorJobInfo.getColumnIndex("cid")).trim());
									tSheetVDayView.setCustName(cursorJobInfo.getString(cursorJobInfo.getColumnIndex("customer_name")).trim());
									tSheetVDayView.setJob_description(cursorJobInfo.getString(cursorJobInfo.getColumnIndex("description")).trim());
									
								}
								else
								{
									// Job info not cached locally: fetch it from the server and look again
									if(!btnJobId.getText().toString().trim().equals(""))
									{
										TSheetDownloadDataFromServer dataFromServer = new TSheetDownloadDataFromServer(context);
										dataFromServer.getTSheetJobInfo(btnJobId.getText().toString().trim());
									}
									// The table is queried again because the download may just
									// have added the job record.
									Cursor cursorJobInfo1=db.rawQuery("SELECT * FROM tsheet_job_information where jid=?", new String[]{btnJobId.getText().toString().trim()});
									if(cursorJobInfo1.getCount()>0)
									{
										cursorJobInfo1.moveToFirst();
										tSheetVDayView.setCustId(cursorJobInfo1.getString(cursorJobInfo1.getColumnIndex("cid")).trim());
										tSheetVDayView.setCustName(cursorJobInfo1.getString(cursorJobInfo1.getColumnIndex("customer_name")).trim());
										tSheetVDayView.setJob_description(cursorJobInfo1.getString(cursorJobInfo1.getColumnIndex("description")).trim());
									}
									else
									{
										// When the job is still unknown, the customer is cleared,
										// but job_description keeps any value set earlier.
										tSheetVDayView.setCustId("");
										tSheetVDayView.setCustName("");
									}
									cursorJobInfo1.close();
								}
								cursorJobInfo.close();
								
								ContentValues values = new ContentValues();
								values.put("id", tSheetVDayView.getJobLineId().trim());
								values.put("jid", tSheetVDayView.getJid().trim());
								values.put("uid", userId);
								values.put("tstamp", tSheetVDayView.getTstamp().trim());
								values.put("description", tSheetVDayView.getDescr().trim());
								values.put("job_description", tSheetVDayView.getJob_description().trim());
								DecimalFormat myFormatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
								String hr=myFormatter.format(Double.parseDouble("0"+tSheetVDayView.getValueH().trim())).trim();
								String tr=myFormatter.format(Double.parseDouble("0"+tSheetVDayView.getValueT().trim())).trim();
								String mi=myFormatter.format(Double.parseDouble(tSheetVDayView.getValueM().trim())).trim();
								values.put("hours",hr);
								values.put("travel", tr);
								values.put("miles", mi);
								tSheetVDayView.setValueH(hr);
								tSheetVDayView.setValueT(tr);
								tSheetVDayView.setValueM(mi);
								// These defaults are written only for a created line; an update
								// leaves those columns as they were.
								if(isAdd.trim().equals("1"))
								{
									values.put("eid", "");									
									values.put("rate", "");
									values.put("free2contract", "");
									values.put("engineer", "");
									values.put("discipline", "");
									values.put("litem", "");	
									values.put("jcid", "0");
									values.put("isDelete", "0");
								}			
								
								// Upsert by line id: an existing row is updated, and otherwise a
								// new row is inserted.
								Cursor cursor =db.rawQuery("Select * from tsheet_job_lines where id=?", new String[]{tSheetVDayView.getJobLineId().trim()});
								if(cursor.getCount()>0)
								{
									db.update("tsheet_job_lines", values, "id=?", new String[]{tSheetVDayView.getJobLineId().trim()});
								}
								else
									db.insert("tsheet_job_lines", null, values);
								cursor.close();
							}
		            		
						}
		            	else 
		            	{
		            		try
		            		{
		            			// A failed reply carries "error" as an object whose "message" is
		            			// shown later.
		            			JSONObject errorObj=jsonAuth.getJSONObject("error");
			            		msg=errorObj.getString("message");
		            		}
		            		catch (Exception ex)
							{
								ex.printStackTrace();
							}		            		
						}
		            	
		            }
	            }
	            catch (Exception ex)
				{
					ex.printStackTrace();
				}
					
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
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
			try
			{
				// Redraws the form. After a successful create this shows edit mode; after a failed
				// create tSheetVDayView is still null, so add mode is drawn again.
				setData();
				// An update closes the screen; a create keeps it open so the new line can be
				// edited further.
				if(isAdd.trim().equals("0"))
				{
					finish();
				}
				// msg is set only when the server returns an error object, so success and network
				// failures show no toast.
				if(msg!=null)
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
}
