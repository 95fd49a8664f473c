/*
 * Submits one week's timesheet, with optional vehicle-check details, to the server and records the
 * result locally. onCreate reads the week detail from the intent, binds the views, registers
 * clicks and shows the vehicle table only when a user_privileges row with ky 'VehicleDriver1'
 * exists. Tapping a check row toggles its image's tag between "0" and "1"; submit validates those
 * tags and the registration while the table is visible, then starts AsynkAddTimesheet after a
 * connectivity check. The vehicle table's visibility is the shared flag that decides validation,
 * which fields are posted and which values are stored.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

public class TimesheetSubmitAdditional extends MenuActivity implements View.OnClickListener{
	private Activity activity=this;
	private Context context=this;
	private EditText edtVehicleRegistration, edtVehicleMileage, edtAdditionalNotes;
	private ImageView imgLightsChecked, imgOilChecked, imgWaterChecked, imgTyresChecked;
	private Button btnSubmitTimesheet;
	private RelativeLayout rlLightsChecked, rlOilChecked, rlWaterChecked, rlTyresChecked;
	/**
	 * Supplies the week and year for both the request and the local row; if the "WeekDetails"
	 * extra is absent this stays null, the background task throws inside its try, and the screen
	 * stays open.
	 */
	private TSheetVWeekDetail tSheetVWeekDetail;
	/**
	 * Its visibility, set once in checkVehicleDriverUserPermition, is read again by onSubmitSheet
	 * and by the background task.
	 */
	private TableLayout tblVehicleInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Submit Additional");
		setContentView(R.layout.ts_submit_additional);
		try{
			MyClass.setInternetPopup(context);
			// The steps share one try, so an exception in one skips the rest; getIds must run
			// before setReg and the permission check because both dereference the bound views.
			getExData();
			getIds();
			setReg();
			checkVehicleDriverUserPermition();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void getExData(){
		try{
			Intent intent=getIntent();
			tSheetVWeekDetail=(TSheetVWeekDetail) intent.getExtras().getSerializable("WeekDetails");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getIds(){
		try{
			edtVehicleRegistration=(EditText) findViewById(R.id.edtVehicleRegistration);
			edtVehicleMileage=(EditText) findViewById(R.id.edtVehicleMileage);
			edtAdditionalNotes=(EditText) findViewById(R.id.edtAdditionalNotes);
			imgLightsChecked=(ImageView) findViewById(R.id.imgLightsChecked);
			imgOilChecked=(ImageView) findViewById(R.id.imgOilChecked);
			imgWaterChecked=(ImageView) findViewById(R.id.imgWaterChecked);
			imgTyresChecked=(ImageView) findViewById(R.id.imgTyresChecked);
			btnSubmitTimesheet=(Button) findViewById(R.id.btnSubmitTimesheet);
			rlLightsChecked=(RelativeLayout) findViewById(R.id.rlLightsChecked);
			rlOilChecked=(RelativeLayout) findViewById(R.id.rlOilChecked);
			rlWaterChecked=(RelativeLayout) findViewById(R.id.rlWaterChecked);
			rlTyresChecked=(RelativeLayout) findViewById(R.id.rlTyresChecked);
			tblVehicleInfo=(TableLayout) findViewById(R.id.tblVehicleInfo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void setReg(){
		try{
			btnSubmitTimesheet.setOnClickListener(this);
			rlLightsChecked.setOnClickListener(this);
			rlOilChecked.setOnClickListener(this);
			rlWaterChecked.setOnClickListener(this);
			rlTyresChecked.setOnClickListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Any matching row shows the table; zero rows set it to GONE, which also makes submit skip
	 * vehicle validation and makes the task send no vehicle fields.
	 */
	private void checkVehicleDriverUserPermition() {
		try{
			SQLiteDatabase db=OpenHelper.getDataHelper(context);
			String query="SELECT * FROM user_privileges where ky='VehicleDriver1'";
			Cursor cursor=db.rawQuery(query, null);
			try{
				if (cursor.getCount()>0) {
					tblVehicleInfo.setVisibility(View.VISIBLE);
				}else {
					tblVehicleInfo.setVisibility(View.GONE);
				}
			} finally {
				// Closing in finally releases the cursor even when setVisibility throws.
				if (cursor != null) 
					cursor.close();
				}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		try{
			if (v.equals(btnSubmitTimesheet)) {
				onSubmitSheet();
			}else if (v.equals(rlOilChecked)) {
				checkUncheck(imgOilChecked);
			}else if (v.equals(rlLightsChecked)) {
				checkUncheck(imgLightsChecked);
			}else if (v.equals(rlTyresChecked)) {
				checkUncheck(imgTyresChecked);
			}else if (v.equals(rlWaterChecked)) {
				checkUncheck(imgWaterChecked);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Relies on each image's tag being preset by the layout: "0" becomes "1" with the tick
	 * drawable, anything else becomes "0" and resource 0 clears the image, so tapping twice
	 * returns to "0". A null tag throws, is caught, and nothing toggles.
	 */
	private void checkUncheck(ImageView imageView) {
		try{
			if (imageView.getTag().toString().equals("0")) {
				imageView.setTag("1");
				imageView.setImageResource(R.drawable.right);
			}else {
				imageView.setTag("0");
				imageView.setImageResource(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void onSubmitSheet() {
		try{
			hideSoftKeyboard();
			// Checks run in order and only the first failure is reported; for example a filled
			// registration with lights "1" and oil "0" shows "Please check oil". Mileage is not
			// checked.
			if (tblVehicleInfo.getVisibility()==View.VISIBLE) {
				if (edtVehicleRegistration.getText().toString().trim().equals("")) {
					Toast.makeText( context, "Please enter vehicle registration value", Toast.LENGTH_SHORT).show();
				}else if(imgLightsChecked.getTag().toString().equals("0")){
					Toast.makeText( context, "Please check lights", Toast.LENGTH_SHORT).show();
				}else if(imgOilChecked.getTag().toString().equals("0")){
					Toast.makeText( context, "Please check oil", Toast.LENGTH_SHORT).show();
				}else if(imgWaterChecked.getTag().toString().equals("0")){
					Toast.makeText( context, "Please check water", Toast.LENGTH_SHORT).show();
				}else if(imgTyresChecked.getTag().toString().equals("0")){
					Toast.makeText( context, "Please check tyres", Toast.LENGTH_SHORT).show();
				}else {
					if(!ConnectivityDetector.isConnectingToInternet(context)){
						DialogueManager.showDialogue(context, "Internet connection is not available.");
					}else{
						new AsynkAddTimesheet().execute();	
					}
				}
			} else {
				// Without vehicle info, submission needs only connectivity.
				if(!ConnectivityDetector.isConnectingToInternet(context)){
					DialogueManager.showDialogue(context, "Internet connection is not available.");
				}else{
					new AsynkAddTimesheet().execute();	
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void hideSoftKeyboard() {
		try{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(TimesheetSubmitAdditional.this.INPUT_METHOD_SERVICE);
			// When nothing has focus getCurrentFocus returns null, the exception is caught, and
			// submission continues normally.
			imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Posts the timesheet and, on an accepted response, stores a tsheet_status row; it reports
	 * back only through isSuccess, read in onPostExecute.
	 */
	public class AsynkAddTimesheet extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;
		private JSONObject jsonAuth=null;
		private boolean isSuccess;
		private String baseUrl, userId, tokan;
		@Override
		protected void onPreExecute() {
			try{
				// Indeterminate and not cancelable, so the user waits until onPostExecute
				// dismisses it.
				progressDialog=ProgressDialog.show(context, "", "Please wait...", true, false);
				isSuccess=false;
				// Base URL, user id and token are read on the UI thread before doInBackground
				// runs.
				MyClass myClass=new MyClass();
				baseUrl=myClass.getBaseUrl(context);
				userId=myClass.getUserId(context);
				tokan=MyClass.getToken(context);
			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... param) {
			try{
				// Token and user id go in the query string; every other field goes as a form pair
				// below.
				String finalUrl=baseUrl+"/api/data.php"+ "?s=api&t=timesheet&q=create&token="+tokan+"&uid="+userId;
				String sub_date=MyClass.getCurrentTimeQuoteFormatedDate();
				ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("array[eid]", userId));
				nameValuePairs.add(new BasicNameValuePair("array[wk]", tSheetVWeekDetail.getWeek()));
				nameValuePairs.add(new BasicNameValuePair("array[yr]", tSheetVWeekDetail.getYear()));
				nameValuePairs.add(new BasicNameValuePair("array[sub_date]", sub_date));
				nameValuePairs.add(new BasicNameValuePair("array[sub_uid]", userId));
				nameValuePairs.add(new BasicNameValuePair("array[notes]", edtAdditionalNotes.getText().toString().trim()));
				if (tblVehicleInfo.getVisibility()==View.VISIBLE) {
					nameValuePairs.add(new BasicNameValuePair("array[vehicle]", edtVehicleRegistration.getText().toString().trim()));
					nameValuePairs.add(new BasicNameValuePair("array[mileage]", edtVehicleMileage.getText().toString().trim()));
					// Sent as "Y" unconditionally because, with the table visible, onSubmitSheet
					// starts the task only after all four tags are "1".
					nameValuePairs.add(new BasicNameValuePair("array[c_lights]", "Y"));
					nameValuePairs.add(new BasicNameValuePair("array[c_oil]", "Y"));
					nameValuePairs.add(new BasicNameValuePair("array[c_tyres]", "Y"));
					nameValuePairs.add(new BasicNameValuePair("array[c_water]", "Y"));
				}
				// A null result leaves isSuccess false.
				jsonAuth=JSONParser.getJSONFromUrl(finalUrl, nameValuePairs);

				try{
					if(jsonAuth!=null){
						// Success needs a "response" key, an "error" that reads "null" after
						// trimming (a JSON null reads that way through getString), and a response
						// other than "false"; a missing "error" key throws and is caught. The
						// trimmed response is then used as the timesheet id.
						if (jsonAuth.has("response")) {
							String error=jsonAuth.getString("error");
							if (error.trim().equals("null")) {
								String response=jsonAuth.getString("response");
								if(!response.trim().equals("false")){
									SQLiteDatabase db=OpenHelper.getDataHelper(context);
									ContentValues values=new ContentValues();
									values.put("tsid", response.trim());		
									values.put("eid", userId);	
									values.put("wk", tSheetVWeekDetail.getWeek());
									values.put("yr", tSheetVWeekDetail.getYear());
									values.put("sub_date", sub_date);
									values.put("sub_uid", userId);
									// Confirmation fields and vid start empty for a newly
									// submitted sheet.
									values.put("cfm_date", "");
									values.put("cfm_uid", "");
									values.put("vid", "");
									values.put("notes",edtAdditionalNotes.getText().toString().trim());
									if (tblVehicleInfo.getVisibility()==View.VISIBLE) {
										values.put("vehicle",edtVehicleRegistration.getText().toString().trim());
										values.put("mileage", edtVehicleMileage.getText().toString().trim());
										values.put("c_lights", "Y");
										values.put("c_oil", "Y");
										values.put("c_tyres", "Y");
										values.put("c_water", "Y");
									}else {
										// Without vehicle info the row stores empty vehicle and
										// mileage and "N" for every check.
										values.put("vehicle","");
										values.put("mileage", "");
										values.put("c_lights", "N");
										values.put("c_oil", "N");
										values.put("c_tyres", "N");
										values.put("c_water", "N");
									}
									// Update-or-insert keyed by the returned id, so resubmitting a
									// sheet the server maps to the same id replaces its row rather
									// than adding a second.
									Cursor cursor=db.rawQuery("Select * from tsheet_status where tsid=?", new String[]{response.trim()});
									if (cursor.getCount()>0) {
										db.update("tsheet_status", values, "tsid=?", new String[]{response.trim()});
									}
									else{
										db.insert("tsheet_status", null, values);	
									}
									cursor.close();
									// Set only after the local write, so a database exception
									// leaves it false even though the server accepted the sheet.
									isSuccess=true;
								}
							}
						}
					}	
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The result value is unused; outcome travels through isSuccess.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// Wrapped separately so a dismiss failure cannot block the result handling below.
				progressDialog.dismiss();
			}catch(Exception e){}
			try{
				// On failure nothing is shown; the dialog closes and the user stays on the form to
				// retry.
				if (isSuccess) {
					setResult(Activity.RESULT_OK);
					finish();	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
