/*
 * Shows one timesheet day for viewing and editing: its start, breaks and finish times, its absence
 * rows and its job lines, all for the day record passed in the launching Intent. onCreate loads
 * that record, binds the views, fills the times through setData and disables editing when the week
 * is locked, while onResume rebuilds the absence rows and runs AsynkGetDataForDay to fill the job
 * list and its totals. updateErrorMark compares the summed H and T totals with the stored
 * start-to-finish difference, then sets the day's error flag and the red " !" marker. Saving runs
 * through checkHourValid, which normalises the three time fields and, if they pass, starts
 * AsynkCreateHour to write tsheet_hours, upload when online and refresh the screen. Most steps
 * read tSheetDatDetail and sheetVHoursForDay, so both must be loaded before anything else runs.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.torderex.Adapter.TSheetDayViewAdapter;
import uk.co.torderex.Adapter.TSheetHolidayAdapter;
import uk.co.torderex.tsheet.Dao.TSheetDGetDataFromLocal;
import uk.co.torderex.tsheet.Dao.UploadTimesheetHour;
import uk.co.torderex.tsheet.Model.TSheetVDayView;
import uk.co.torderex.tsheet.Model.TSheetVHoliday;
import uk.co.torderex.tsheet.Model.TSheetVHoursForDay;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

public class TimesheetDayView extends MenuActivity implements View.OnClickListener{
	private Activity activity=this;
	private Context context=this;
	/**
	 * Day record taken from the "DayDetails" extra; updateErrorMark rewrites its error flag, and
	 * setData reads that flag for the first colouring.
	 */
	private TSheetVWeekViewListData tSheetDatDetail;
	private TextView txtDay,txtTotal,txtTotalH,txtTotalT,txtTotalM,txtDiff;
	private EditText txtStart,txtBreaks,txtFinish;
	private ImageView imgUpdate,imgAddLine,imgAddHoliday;
	private ListView lstData;
	private LinearLayout llUpdate,llAddLine,llAddHoliday,llHolidayLine;
	/**
	 * Stored hours for the day, loaded by setData; updateErrorMark and chkHourDataValidation read
	 * it, so it stays null until setData succeeds, and their exceptions are caught.
	 */
	private TSheetVHoursForDay sheetVHoursForDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Day View");
		setContentView(R.layout.ts_day_view);
		// getExData must run before setData and checkLock, which read tSheetDatDetail, and getIds
		// must run before setReg; each of these catches its own exceptions, so a failure leaves
		// fields null rather than stopping the later steps.
		try {
			MyClass.setInternetPopup(context);
			getExData();
			getIds();
			setReg();
			setData();
			checkLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on return from the absence and job editors, so absence rows and job
		// totals pick up whatever those screens saved.
		try {
			setHolidayLine();
			new AsynkGetDataForDay().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void getExData(){
		try {
			Intent intent = getIntent();
		    // A missing extras bundle throws here and is caught, leaving tSheetDatDetail null.
		    tSheetDatDetail = (TSheetVWeekViewListData) intent.getExtras().getSerializable("DayDetails");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void getIds(){
		try {
			llUpdate=(LinearLayout)findViewById(R.id.llUpdate);
			llAddLine=(LinearLayout)findViewById(R.id.llAddLine);
			llAddHoliday=(LinearLayout)findViewById(R.id.llAddHoliday);
			llHolidayLine=(LinearLayout)findViewById(R.id.llHolidayLine);
			
			imgAddLine=(ImageView)findViewById(R.id.imgAddLine);
			imgAddHoliday=(ImageView)findViewById(R.id.imgAddHoliday);
			imgUpdate=(ImageView)findViewById(R.id.imgUpdate);
			
			txtDay=(TextView)findViewById(R.id.txtDay);
			txtStart=(EditText)findViewById(R.id.txtStart);
			txtBreaks=(EditText)findViewById(R.id.txtBreaks);
			txtFinish=(EditText)findViewById(R.id.txtFinish);
			txtTotal=(TextView)findViewById(R.id.txtTotal);
			txtTotalH=(TextView)findViewById(R.id.txtTotalH);
			txtTotalT=(TextView)findViewById(R.id.txtTotalT);
			txtTotalM=(TextView)findViewById(R.id.txtTotalM);
			txtDiff=(TextView)findViewById(R.id.txtDiff);
			
			lstData=(ListView)findViewById(R.id.lstData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setReg(){
		try {
			imgAddHoliday.setOnClickListener(this);
			imgAddLine.setOnClickListener(this);
			imgUpdate.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void checkLock(){
		try {
			TSheetDGetDataFromLocal dataFromLocal=new TSheetDGetDataFromLocal();
			boolean isLock=dataFromLocal.isLocked(context, tSheetDatDetail.getWeekNumber().trim(), tSheetDatDetail.getYear().trim());
			// Nothing re-enables these controls, so a locked week stays read-only for the life of
			// the screen.
			if(isLock){
				llAddLine.setVisibility(View.GONE);
				llAddHoliday.setVisibility(View.GONE);
				llUpdate.setVisibility(View.GONE);
				txtStart.setEnabled(false);
				txtBreaks.setEnabled(false);
				txtFinish.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		try {
			// Both editor screens get the day's trimmed date under the key "dayDate".
			if(v.equals(imgAddHoliday)){
				Intent intent=new Intent(context,TimesheetAddEditAbsence.class);
				intent.putExtra("dayDate", tSheetDatDetail.getDayDate().trim());
				startActivity(intent);
			}else if(v.equals(imgAddLine)){
				Intent intent=new Intent(context,TimesheetEditJobView.class);
				intent.putExtra("dayDate", tSheetDatDetail.getDayDate().trim());
				startActivity(intent);
			}else if(v.equals(imgUpdate)){
				checkHourValid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void setData(){
		try {
			txtDay.setText(MyClass.getDayViewName(tSheetDatDetail.getDayDate().trim()));
			TSheetDGetDataFromLocal dGetDataFromLocal=new TSheetDGetDataFromLocal();
			sheetVHoursForDay=dGetDataFromLocal.getHourDataForDay(context, tSheetDatDetail.getDayNumber(), tSheetDatDetail.getWeekNumber(), tSheetDatDetail.getYear());
			txtStart.setText(sheetVHoursForDay.getStValue().trim());
			txtBreaks.setText(sheetVHoursForDay.getBrValue().trim());
			txtFinish.setText(sheetVHoursForDay.getEnValue().trim());
			// Initial colour comes from the flag in the passed record; updateErrorMark recomputes
			// it once the job totals are known.
			if(tSheetDatDetail.getIsError().trim().equals("1")){
				txtTotal.setTextColor(Color.parseColor("#FF0000"));
				txtTotal.setText(sheetVHoursForDay.getCalDiff().trim()+" !");
			}else{
				txtTotal.setText(sheetVHoursForDay.getCalDiff().trim());
				txtTotal.setTextColor(Color.parseColor("#000000"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setHolidayLine(){
		try {
			TSheetDGetDataFromLocal dataFromLocal=new TSheetDGetDataFromLocal();
			ArrayList<TSheetVHoliday> tSheetVHolidays=dataFromLocal.getHolidayList(context, tSheetDatDetail.getDayDate().trim());
			TSheetHolidayAdapter holidayAdapter=new TSheetHolidayAdapter(activity, context, tSheetVHolidays);
			// Clearing first stops repeated onResume calls from stacking duplicate absence rows.
			llHolidayLine.removeAllViews();
			for(int i=0;i<holidayAdapter.getCount();i++){
				// Each row is inflated fresh, with no recycled view and no parent, and added
				// straight into the LinearLayout.
				View view=holidayAdapter.getView(i, null, null);
				llHolidayLine.addView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the job list and totals in two passes: a synchronous local read with third argument 0
	 * in onPreExecute, then a read with 1 in the background whose result replaces it in
	 * onPostExecute.
	 */
	public class AsynkGetDataForDay extends AsyncTask<String, String, String>{
		private ProgressDialog progressDialog;
		private TSheetDGetDataFromLocal dGetDataFromLocal;
		private ArrayList<TSheetVDayView> tSheetVDayViews;
		@Override
		protected void onPreExecute() {
			try {
				// Indeterminate and not cancellable, so the user waits until onPostExecute
				// dismisses it.
				progressDialog = ProgressDialog.show(context, "", "Please wait...", true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dGetDataFromLocal=new TSheetDGetDataFromLocal();
				// Runs on the UI thread before doInBackground, so the list and totals appear
				// before the background read finishes.
				tSheetVDayViews=dGetDataFromLocal.getDayViewListData(context, tSheetDatDetail.getDayDate().trim(), 0);
				double valueH=0.0;double valueT=0.0;double valueM=0.0;
				try {
					for(int i=0;i<tSheetVDayViews.size();i++){
						// Each value is parsed as a double, so lines of H "2.5" and "3.0" give
						// valueH 5.5; one non-numeric value throws and skips the totals and error
						// mark for this pass, but the list is still set below.
						valueH=valueH+Double.parseDouble(tSheetVDayViews.get(i).getValueH());
						valueT=valueT+Double.parseDouble(tSheetVDayViews.get(i).getValueT());
						valueM=valueM+Double.parseDouble(tSheetVDayViews.get(i).getValueM());
					}
					txtTotalH.setText(String.valueOf(valueH));
					txtTotalM.setText(String.valueOf(valueM));
					txtTotalT.setText(String.valueOf(valueT));
					updateErrorMark(valueH,valueT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				TSheetDayViewAdapter dayViewAdapter=new TSheetDayViewAdapter(activity, context,tSheetVDayViews);
				lstData.setAdapter(dayViewAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// If this read throws, the field keeps the list from onPreExecute and
				// onPostExecute shows that again.
				tSheetVDayViews=dGetDataFromLocal.getDayViewListData(context, tSheetDatDetail.getDayDate().trim(), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Dismiss failures, such as a dialog that was never created, are ignored.
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			try {
				double valueH=0.0;double valueT=0.0;double valueM=0.0;
				try {
					for(int i=0;i<tSheetVDayViews.size();i++){
						valueH=valueH+Double.parseDouble(tSheetVDayViews.get(i).getValueH());
						valueT=valueT+Double.parseDouble(tSheetVDayViews.get(i).getValueT());
						valueM=valueM+Double.parseDouble(tSheetVDayViews.get(i).getValueM());
					}
					txtTotalH.setText(String.valueOf(valueH));
					txtTotalM.setText(String.valueOf(valueM));
					txtTotalT.setText(String.valueOf(valueT));
					updateErrorMark(valueH,valueT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				TSheetDayViewAdapter dayViewAdapter=new TSheetDayViewAdapter(activity, context,tSheetVDayViews);
				lstData.setAdapter(dayViewAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void updateErrorMark(double valueH,double valueT){
		try {
			// With a stored record, e.g. calDiff "7:45": hour 7, min 45, fMin round(4500/60.0)=75,
			// fDiff 7.75; H+T of 7.75 gives 775 on both sides and clears the flag, while 7.5 gives
			// 750, sets it and shows a 0.25 gap as "0:15".
			if(sheetVHoursForDay.getIsRecord().trim().equals("1")){
				String diff=sheetVHoursForDay.getCalDiff().trim();
				int hour=Integer.parseInt(diff.split(":")[0].trim());
				int min=Integer.parseInt(diff.split(":")[1].trim());
				int fMin=(int)Math.round((min*100)/60.0);
				// two-digit fraction so that e.g. 1:03 becomes 1.05 and not 1.5
				double fDiff=Double.parseDouble(hour+"."+(fMin<10?"0"+fMin:String.valueOf(fMin)));
				// Compared in hundredths: any difference in the second decimal place marks the day
				// as an error.
				if(Math.round(fDiff*100)==Math.round((valueH+valueT)*100)){
					tSheetDatDetail.setIsError("0");
				}else{
					tSheetDatDetail.setIsError("1");
				}
				double valueTotal=(valueH+valueT);
				double sDiff=valueTotal-fDiff;
				if(sDiff<0){
					sDiff=sDiff*-1;
				}
				try {
					txtDiff.setText(getFormatedDiff(sDiff));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// Without a stored record there is nothing to compare, so the label shows the
				// whole H+T total and the day is never flagged.
				double valueTotal=(valueH+valueT);
				txtDiff.setText(getFormatedDiff(valueTotal));
				tSheetDatDetail.setIsError("0");
			}
			// Same colouring as setData, repeated because the flag may have just changed.
			if(tSheetDatDetail.getIsError().trim().equals("1")){
				txtTotal.setTextColor(Color.parseColor("#FF0000"));
				txtTotal.setText(sheetVHoursForDay.getCalDiff().trim()+" !");
			}else{
				txtTotal.setText(sheetVHoursForDay.getCalDiff().trim());
				txtTotal.setTextColor(Color.parseColor("#000000"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Turns decimal hours into "H:MM" text: 0.25 becomes "0.25", min 25, 25*60/100=15, giving
	 * "0:15"; integer division truncates, so 0.33 gives "0:19".
	 */
	private String getFormatedDiff(double diff){
		String strDiff="";
		try {
			if(String.valueOf(diff).contains(".")){
				// Locale.US keeps the decimal separator a dot, which the split on "\\." depends
				// on.
				String hdiff=String.format(Locale.US, "%.2f", diff);
				int fhour=Integer.parseInt(hdiff.split("\\.")[0].trim());
				int min=Integer.parseInt(hdiff.split("\\.")[1].trim());
				int fMin=(min*60)/100;
				String Hr=String.valueOf(fhour);
				String Mn=String.valueOf(fMin);
				if(Mn.length()==1){
					Mn="0"+Mn;
				}
				strDiff=Hr+":"+Mn;	
			}else{
				strDiff=diff+":00";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDiff;
	}
	private void checkHourValid(){
		try {
			// Normalised values are written back into the fields first, so the checks below and
			// AsynkCreateHour see the same text.
			String st=setProperHour(txtStart.getText().toString().trim());
			String en=setProperHour(txtFinish.getText().toString().trim());
			String br=setProperHour(txtBreaks.getText().toString().trim());
			txtStart.setText(st);
			txtBreaks.setText(br);
			txtFinish.setText(en);
			// Checks run in order and only the first failure is reported; the save starts only
			// when all four pass.
			if(!chkValid(txtStart.getText().toString().trim())){
				Toast.makeText(context, "Please enter Start hour in 'HH:MM' format.", Toast.LENGTH_SHORT).show();
			}else if(!chkValid(txtBreaks.getText().toString().trim())){
				Toast.makeText(context, "Please enter Breaks hour in 'HH:MM' format.", Toast.LENGTH_SHORT).show();
			}else if(!chkValid(txtFinish.getText().toString().trim())){
				Toast.makeText(context, "Please enter Finish hour in 'HH:MM' format.", Toast.LENGTH_SHORT).show();
			}else if(!chkHourDataValidation()){
				Toast.makeText(context, "Please enter Finish and Start time.", Toast.LENGTH_SHORT).show();	
			}else{
				new AsynkCreateHour().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean chkHourDataValidation(){
		boolean isOK=true;
		try {
			// Only a day with a stored record must have non-zero times; otherwise both may be
			// "00:00".
			if(sheetVHoursForDay.getIsRecord().trim().equals("1")){
				// Set false before parsing, so unparseable text makes the caught exception return
				// false.
				isOK=false;
				SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
				// In UTC a parsed "00:00" is exactly 0 ms, which the zero test below relies on.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dn1 = format.parse(txtStart.getText().toString().trim());
				Date dn2 = format.parse(txtFinish.getText().toString().trim());
				Log.e("dn1", dn1.getTime()+"");
				Log.e("dn2", dn2.getTime()+"");
				// start and finish both at 00:00 means no times were entered
				if(dn1.getTime()==0 && dn2.getTime()==0){
					isOK=false;
				}else{
					isOK=true;
				}
			}else{
				isOK=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  isOK;
	}
	/**
	 * Checks shape only: more than one colon fails, a single colon with over two characters after
	 * it fails, and no colon passes; digits are not checked, so "7:5" passes and "7:123" or
	 * "1:2:3" fail.
	 */
	private boolean chkValid(String value){
		boolean isValid=true;
		try {
			int counterST=0;
			for(int i=0;i<value.length();i++){
				if(value.charAt(i)==':'){
					counterST++;
				}
			}
			if(counterST>1){
				isValid=false;
			}else if(counterST==1){
				if(value.split(":")[1].length()>2){
					isValid=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}
	private String setProperHour(String value){
		try {
			try {
				// "0" becomes "00:00"; non-numeric text throws here and is caught, then falls
				// through to the rules below.
				if(Integer.parseInt(value)==0){
					value="00:00";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Worked cases: "" gives "00:00", "8" gives "8:00", "8:456" gives "8:45", and
				// "8:5" gives "8:50" because a single minute digit gets a trailing zero.
				if(value.trim().equals("")){
					value="00:00";
				}else if(!value.contains(":")){
					value=value+":00";
				}else if(value.split(":")[1].length()>2){
					value=value.split(":")[0]+":"+value.split(":")[1].substring(0, 2);
				}else if(value.split(":")[1].length()<2){
					value=value+"0";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	public class AsynkCreateHour extends AsyncTask<String, String, String>{
		private ProgressDialog progressDialog;
		private String userId;
		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(context, "", "Please wait...", true, false);
				MyClass myClass=new MyClass();
				// The user id is read on the UI thread before doInBackground so the insert below
				// can use it.
				userId=myClass.getUserId(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// Normalised again with the same rules, so the stored values match what
				// checkHourValid wrote back.
				String st=setProperHour(txtStart.getText().toString().trim());
				String en=setProperHour(txtFinish.getText().toString().trim());
				String br=setProperHour(txtBreaks.getText().toString().trim());
				SQLiteDatabase db=OpenHelper.getDataHelper(context);
				ContentValues values=new ContentValues();
				values.put("eid", userId);
				values.put("dy",tSheetDatDetail.getDayNumber().trim());
				values.put("wk",tSheetDatDetail.getWeekNumber().trim());
				values.put("yr",tSheetDatDetail.getYear().trim());
				values.put("st",st);
				values.put("en",en);
				values.put("br",br);
				// A new or changed row is stored with IsSynced "0".
				values.put("IsSynced", "0");
				// Lookup keys on day, week and year only, so an existing row for that day is
				// updated in place, including its eid, rather than duplicated.
				Cursor cursor=db.rawQuery("Select * from tsheet_hours where dy=? AND wk=? AND yr=?", new String[]{tSheetDatDetail.getDayNumber().trim(),tSheetDatDetail.getWeekNumber().trim(),tSheetDatDetail.getYear().trim()});
				if(cursor.getCount()>0){
					db.update("tsheet_hours", values, "dy=? AND wk=? AND yr=?", new String[]{tSheetDatDetail.getDayNumber().trim(),tSheetDatDetail.getWeekNumber().trim(),tSheetDatDetail.getYear().trim()});
				}else{
					db.insert("tsheet_hours", null, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				boolean isInternet=ConnectivityDetector.isConnectingToInternet(context);
				// Without a connection only the local row is written.
				if(isInternet){
					UploadTimesheetHour uploadTimesheetHour=new UploadTimesheetHour(context);
					uploadTimesheetHour.CreateTimesheetHour(tSheetDatDetail.getDayNumber().trim(),tSheetDatDetail.getWeekNumber().trim(),tSheetDatDetail.getYear().trim());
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
				// The toast shows even if the database write failed, since that exception is
				// caught in doInBackground.
				Toast.makeText(context, "Timesheet hour updated successfully.", Toast.LENGTH_SHORT).show();
				// setData reloads the stored hours so calDiff reflects the saved times, and a new
				// AsynkGetDataForDay then recomputes totals and the error mark against them.
				setData();
				new AsynkGetDataForDay().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
