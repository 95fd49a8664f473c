/*
 * Shows one meter's details and its reading history, and lets the user add a new reading. onCreate
 * starts a worker thread that loads the meters row for the "mid" extra into the data map. It then
 * posts message 0 (found) or 1 (not found) to a Handler built on the UI thread. On 0 the handler
 * builds the scroll item and calls setReading, which fills the history tables and the day and
 * night maxima. Only then does it render the HTML summary, which reads those maxima. The "Add
 * Reading" item opens addReading, whose OK button writes to the local Readings and Meters tables
 * and runs updateMeterReading, which reloads this screen.
 */
package uk.co.torderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MetersInfo extends MenuActivity {
	
	/**
	 * HTML summary text, recreated by the worker thread on each load and rendered once by the
	 * handler.
	 */
	private StringBuffer infoData;
	private String mid;
	private MyClass myClass;
	private Integer[] scroll_item_images;
	private String[] scroll_item_titles;
	private LinearLayout scroll_view;
	/**
	 * Column values of the meters row keyed by column name, with nulls stored as "", amr turned
	 * into Yes/No and frequency into words.
	 */
	HashMap<String,String> data;
	/**
	 * last_reading of the meters row as a float, 0 when empty or not a number; the limit a new
	 * reading must exceed when there is no day/night split.
	 */
	private float lastReading;		
		
	/**
	 * -1 when the "daynight" extra is "n" (no Day/Night choice), 0 before a choice, 1 for Day, 2
	 * for Night; addReading and its listeners read it to pick the limit and the day_reading value.
	 */
	int intDayNight;
	private String lastReadDay;
	private String lastReadNight;
	/**
	 * Highest reading setReading found in the day and night tables; lastReadDay and lastReadNight
	 * hold the dd/MM/yy date of that row.
	 */
	private float lastReadingDay;
	private float lastReadingNight;
	/**
	 * Number typed in the dialog, reset to 0 when the dialog opens and when the text does not
	 * parse.
	 */
	private float inputReading;
	/**
	 * The "daynight" extra; "y" in any case splits the history and the limits into day and night.
	 */
	private String daynight;
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    setTitle("Meter Info");	    
		    setContentView(R.layout.meter_info);	
		    final RelativeLayout layout = (RelativeLayout) findViewById(R.id.job_info_layout);
		    layout.setVisibility(View.GONE);
		    
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1_jobInfo);
			progressBar.setVisibility(View.VISIBLE);
			// Reset on each creation; setReading compares with <, so starting at 0 lets any
			// positive reading replace these.
			intDayNight = 0;
			lastReading = 0.0f;
			lastReadingNight = 0.0f;
			lastReadingDay = 0.0f;
			lastReadDay = "";
			lastReadNight = "";
			
			myClass = new MyClass();		
			data = new HashMap<String, String>();		
			scroll_view = (LinearLayout) findViewById(R.id.horizontalScrollLayout);       
			 // Created on the UI thread, so handleMessage runs there and may touch views; the
			 // worker thread reaches the UI only through what 0 or 1.
			 final Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if(msg.what ==0){							
								
							// setReading must run before the summary lines below, because it
							// computes lastReadingDay/Night and their dates, which the day/night
							// branch prints.
							setScrollItems();
							setReading(mid);
							//populate data.
					    		TextView lbljobData = (TextView) findViewById(R.id.jobInfo_textview);
						    	infoData.append("<b>"+checkNull(data.get("mid"))+"-"+checkNull(data.get("description"))+"</b><br><br>");
						    	infoData.append("Automatic Readings: "+checkNull(data.get("amr"))+"<br>");
						    	infoData.append("Location: "+checkNull(data.get("location"))+"<br>");
						    	infoData.append("Serial Number: "+checkNull(data.get("serial"))+"<br><br>");
						    	infoData.append("Frequency: "+checkNull(data.get("frequency"))+"<br>");
						    	infoData.append("Account Number: "+checkNull(data.get("account_number"))+"<br><br>");
						    	infoData.append("Meter Type: "+checkNull(data.get("type"))+"<br>");
						    	infoData.append("Supply Type: "+checkNull(data.get("supply_type"))+"<br><br>");
						    	infoData.append("Manufacturer: "+checkNull(data.get("manufacturer_name"))+"<br>");
						    	infoData.append("Supplier: "+checkNull(data.get("supplier_name"))+"<br>");
						    	infoData.append("MPR/MPAN: "+checkNull(data.get("mpan"))+"<br><br>");
						    	// With daynight "y" the day and night maxima from the Readings
						    	// table are shown; otherwise the meters row's own last_reading and
						    	// formatted_last_read are shown.
						    	if(daynight.equalsIgnoreCase("y"))
						    	{
						    		infoData.append("Next Read Date: "+checkNull(data.get("formatted_next_read_date"))+"<br>");
						    		infoData.append("Last Reading (Day): "+lastReadingDay+"<br>");
							    	infoData.append("Last Read (Day): "+checkNull(lastReadDay)+"<br>");
							    	infoData.append("Last Reading (Night): "+lastReadingNight+"<br>");
							    	infoData.append("Last Read (Night): "+checkNull(lastReadNight)+"<br><br>");
						    	}
						    	else
						    	{						    		
						    		infoData.append("Next Read Date: "+checkNull(data.get("formatted_next_read_date"))+"<br>");
							    	infoData.append("Last Reading: "+checkNull(data.get("last_reading"))+"<br>");
							    	infoData.append("Last Read: "+checkNull(data.get("formatted_last_read"))+"<br><br>");
						    	}
						    	
						    	infoData.append("Notes: "+checkNull(data.get("notes"))+"<br>");						    	
							    lbljobData.setText(Html.fromHtml(infoData.toString()));
							    
							    // Parsed after rendering; an empty or non-numeric value falls back
							    // to 0, so any positive reading then passes the check in
							    // addReading.
							    try {
									lastReading = Float.parseFloat(data.get("last_reading"));				
								} catch (Exception e) {
									lastReading = 0.0f;
								}
							    progressBar.setVisibility(View.GONE);
								layout.setVisibility(View.VISIBLE);
						}
						else if(msg.what ==1){							
							MyDialog myDialog = new MyDialog();
							myDialog.activity = MetersInfo.this;
							myDialog.context = MetersInfo.this;
							myDialog.msg = "Meter info not found";
							myDialog.title = "TordeRex";
					        Dialog dialog = myDialog.onCreateDialog(10);
							dialog.show();
						}
					}
				};
				// Reads the intent extras and the meters row off the UI thread; the fields it sets
				// (mid, daynight, scroll arrays, data, infoData) are read by the handler only
				// after message 0 arrives.
				Thread myThread = new Thread(new Runnable() {
					public void run(){
						Intent intent = getIntent();
						mid = intent.getStringExtra("mid");	
						daynight = intent.getStringExtra("daynight");	
						
						// Only an explicit "n" turns off the Day/Night choice; a missing extra
						// leaves intDayNight at 0.
						if(daynight != null && daynight.equalsIgnoreCase("n"))
						{
							intDayNight = -1;
						}
						
						// One entry only, so setScrollItems makes a single view with tag "0".
						scroll_item_images = new Integer[]{
					               R.drawable.add_reading};
					       scroll_item_titles = new String[]{
								   "Add Reading"};       
						SQLiteDatabase db = OpenHelper.getDataHelper(MetersInfo.this);
						String query = "SELECT mid, description, amr, location, serial, frequency, account_number, " +
								"type, supply_type, manufacturer_name, supplier_name, mpan, formatted_next_read_date, last_reading, " +
								"formatted_last_read, notes FROM meters WHERE mid =?";
						 Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(mid)});
						 data = new HashMap<String, String>();
						 infoData = new StringBuffer("");
						// Only the first row is read if several share the mid; the column indexes
						// follow the order of the SELECT list above.
						if(cursor.getCount() > 0){
							cursor.moveToFirst();	
							data.put("mid", checkNull(cursor.getString(0)));
							data.put("description", checkNull(cursor.getString(1)));
							String amr = checkNull(cursor.getString(2));
							// "y" and "n" in any case become Yes and No; any other value is shown
							// as stored.
							if(amr.equalsIgnoreCase("y")){
								amr = "Yes";
							} else if(amr.equalsIgnoreCase("n")){
								amr = "No";
							}
							data.put("amr", amr);
							data.put("location", checkNull(cursor.getString(3)));
							data.put("serial", checkNull(cursor.getString(4)));
							data.put("frequency", getFrequency(checkNull(cursor.getString(5))));
							data.put("account_number", checkNull(cursor.getString(6)));
							data.put("type", checkNull(cursor.getString(7)));
							data.put("supply_type", checkNull(cursor.getString(8)));
							data.put("manufacturer_name", checkNull(cursor.getString(9)));
							data.put("supplier_name", checkNull(cursor.getString(10)));
							data.put("mpan", checkNull(cursor.getString(11)));
							data.put("formatted_next_read_date", checkNull(cursor.getString(12)));
							data.put("last_reading", checkNull(cursor.getString(13)));
							data.put("formatted_last_read", checkNull(cursor.getString(14)));
							data.put("notes", checkNull(cursor.getString(15)));
							cursor.close();
							handler.sendEmptyMessage(0);
						}
						else{
							cursor.close();
							handler.sendEmptyMessage(1);
						}			
					}
				});
				// Priority 4 is just below Thread.NORM_PRIORITY (5).
				myThread.setPriority(4);
				myThread.start();		    
	    }
	 
	/**
	 * Maps null to "", so map values, HTML text and equalsIgnoreCase calls on them get a string.
	 */
	String checkNull(String data){
		if(data==null){
			data = "";
		}
		return data;
	}
	
	/**
	 * Fills the history tables for mid from Readings, newest date_read first. With daynight "y"
	 * the top table gets only day_reading "Y" rows and table_night the "N" rows; otherwise all
	 * rows go to the top table. While looping it keeps the largest reading per table and that
	 * row's date; for example, readings 1200, 1350 and 1300 leave 1350. It adds views, so it must
	 * run on the UI thread.
	 */
	void setReading(String mid){
		SQLiteDatabase db = OpenHelper.getDataHelper(this);
		Cursor cursor = db.query("Readings", null, "mid=?", new String[]{mid}, null, null, "date_read DESC");			
		final TableLayout table = (TableLayout) findViewById(R.id.table_work_done);
		final TableLayout table_night = (TableLayout) findViewById(R.id.table_night);
		final Button plus_minus = (Button) findViewById(R.id.plus_wd);
		TextView work_done_text = (TextView) findViewById(R.id.wd_TextView02);
		// With no readings at all the header says Not Available, the toggle button is hidden and
		// no click listener is set.
		if(cursor.getCount() == 0){
			plus_minus.setVisibility(View.GONE);
			work_done_text.setText("Readings - Not Available");
			cursor.close();
		} else {
			work_done_text.setText("Readings");
			plus_minus.setVisibility(View.VISIBLE);
			
			// The first query serves only for the count above; in day/night mode it is replaced by
			// the day-only query.
			if(daynight.equalsIgnoreCase("Y"))
			{
				cursor.close();
				cursor = db.query("Readings", null, "mid=? and day_reading=?", new String[]{mid,"Y"}, null, null, "date_read DESC");
			}
			
			//click for hide and show of work done
			findViewById(R.id.RelativeLayout01).setOnClickListener(new View.OnClickListener() {				
				// Tapping the header toggles the tables and flips the button text between + and -;
				// table_night is toggled only in day/night mode.
				public void onClick(View v) {
					if(table.getVisibility()==View.VISIBLE){
						table.setVisibility(View.GONE);
						
						if(daynight.equalsIgnoreCase("Y"))
							table_night.setVisibility(View.GONE);
						
						plus_minus.setText("+");
					} else {
						table.setVisibility(View.VISIBLE);
						
						if(daynight.equalsIgnoreCase("Y"))
							table_night.setVisibility(View.VISIBLE);
						
						plus_minus.setText("-");
					}
				}
			});
			// Column 2 is parsed as yyyy-MM-dd HH:mm:ss and shown as dd/MM/yy; a value that does
			// not parse shows an empty date.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String outputTextDate = "";
			// the day-only query may return no rows even when the meter has readings
			if(cursor.moveToFirst())
			{
				do {
					TableRow tr = new TableRow(this);
					TextView t1 = new TextView(this);
					t1.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
					t1.setText(checkNull(cursor.getString(4)));
					t1.setTextColor(Color.BLACK);
					TextView t2 = new TextView(this);
					t2.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());
					
					try {
						Date d = format.parse(checkNull(cursor.getString(2)));
						DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
						outputTextDate = outputFormat.format(d);
					} catch (ParseException e1) {
						e1.printStackTrace();
						outputTextDate = "";
					}
					  				
					t2.setText(outputTextDate);
					t2.setTextColor(Color.BLACK);
					
					// A reading that cannot be parsed shows as 0 and never raises the maximum.
					float reading = 0;
					try {
						reading = Float.parseFloat(checkNull(cursor.getString(3).toString()));	
						
					} catch (Exception e) {
					}
					
					// The compared value is the largest reading, not the most recent one; strict <
					// keeps the first of equal maxima, which is the newest given the DESC order.
					if(lastReadingDay < reading)
					{
						lastReadingDay = reading;	
						lastReadDay = outputTextDate;
						
					}
					Log.e("lastReadingday", ">"+lastReadingDay);
					
					TextView t3 = new TextView(this);
					t3.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
					// Shows the parsed float, so a stored "1521.00" appears as 1521.0.
					t3.setText(reading + "");
					t3.setTextColor(Color.BLACK);
					TextView t4 = new TextView(this);
					t4.setLayoutParams(findViewById(R.id.tr_h_wd).getLayoutParams());
					t4.setText(checkNull(cursor.getString(6)));
					t4.setTextColor(Color.BLACK);
					
					tr.addView(t1);
					tr.addView(t2);
					tr.addView(t3);
					tr.addView(t4);			
					
					table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));					
					
				} while (cursor.moveToNext());
			}
			
			// Night rows go to table_night with the same cells and update lastReadingNight and
			// lastReadNight the same way.
			if(daynight.equalsIgnoreCase("Y"))
			{
				cursor.close();
				cursor = db.query("Readings", null, "mid=? and day_reading=?", new String[]{mid,"N"}, null, null, "date_read DESC");
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do {
						TableRow tr = new TableRow(this);
						TextView t1 = new TextView(this);
						t1.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
						t1.setText(checkNull(cursor.getString(4)));
						t1.setTextColor(Color.BLACK);
						TextView t2 = new TextView(this);
						t2.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());
						
						try {
							Date d = format.parse(checkNull(cursor.getString(2)));
							DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
							outputTextDate = outputFormat.format(d);
						} catch (ParseException e1) {
							e1.printStackTrace();
							outputTextDate = "";
						}
						  				
						t2.setText(outputTextDate);
						t2.setTextColor(Color.BLACK);
						
						float reading = 0;
						try {
							reading = Float.parseFloat(checkNull(cursor.getString(3).toString()));	
							
						} catch (Exception e) {
						}			
						
						if(lastReadingNight < reading)
						{
							lastReadingNight = reading;	
							lastReadNight = outputTextDate;
							
						}
						Log.e("lastReadingNight", ">"+lastReadingNight);
						
						TextView t3 = new TextView(this);
						t3.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
						t3.setText(reading + "");
						t3.setTextColor(Color.BLACK);
						TextView t4 = new TextView(this);
						t4.setLayoutParams(findViewById(R.id.tr_h_wd).getLayoutParams());
						t4.setText(checkNull(cursor.getString(6)));
						t4.setTextColor(Color.BLACK);
						
						tr.addView(t1);
						tr.addView(t2);
						tr.addView(t3);
						tr.addView(t4);			
						
						table_night.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));					
						
					} while (cursor.moveToNext());
				}
			}
			
			// Closes whichever cursor is current: the all-rows or day cursor, or the night cursor
			// in day/night mode.
			cursor.close();
		}
	}
	
	/**
	 * Inflates one item per entry of scroll_item_images, using the same index into
	 * scroll_item_titles, so both arrays need equal length. The tag is the index as text; tag "0"
	 * opens addReading and other tags do nothing.
	 */
	void setScrollItems(){
		LayoutInflater infalt = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0; i<scroll_item_images.length; i++){
			View myView = infalt.inflate(R.layout.style_scroll_item, null);
			TextView t = (TextView) myView.findViewById(R.id.scroll_textView);
			t.setText(scroll_item_titles[i]);
			ImageView img = (ImageView) myView.findViewById(R.id.sroll_imageView);
			img.setImageResource(scroll_item_images[i]);
			myView.setTag(""+i);
			scroll_view.addView(myView);
			myView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(v.getTag().toString().equals("0")){						
						addReading();
					}					
				}
			});
		}		
	}
	
	
	/**
	 * Builds the add-reading dialog. OK stays disabled until the typed number is greater than the
	 * current limit: lastReading without a day/night split, otherwise lastReadingDay or
	 * lastReadingNight by the selected radio. For example, with lastReading 1520.5, typing 1520
	 * keeps OK disabled and typing 1521 enables it.
	 */
	public void addReading(){	
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		alert.setTitle("TordeRex");
		LinearLayout myLayout = new LinearLayout(this);
		final EditText input = new EditText(this);	
		input.setHint("Add reading");
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.FILL_PARENT,
				 LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Reset so a value from an earlier dialog does not count when the radio listener compares
		// it.
		inputReading = 0.0f;
		
		final TextView tvPreviousReading = new TextView(this);
		tvPreviousReading.setTextSize(14); // 14sp
		tvPreviousReading.setPadding(5, 10, 5,5);
		tvPreviousReading.setText("Previous reading: "+lastReading);
		
		TextView tvTitle = new TextView(this);
		tvTitle.setTextSize(16);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tvTitle.setPadding(5, 10, 5,5);
		tvTitle.setText("Please enter new meter reading");
        
        RadioGroup rgp = new RadioGroup(this);
        rgp.setOrientation(RadioGroup.HORIZONTAL);
        
        myLayout.addView(tvTitle);
        myLayout.addView(input);
        myLayout.addView(tvPreviousReading);
        
    	// The Day/Night radios appear unless intDayNight is -1; setId gives them ids 0 and 1,
    	// which the listener compares with getCheckedRadioButtonId.
    	if(intDayNight != -1)
    	{
    		intDayNight = 0;
	        for (int i = 0; i < 2; i++) {
	            RadioButton radioButton = new RadioButton(this);
	            radioButton.setTag(""+i);   
	            if(i==0){    	    	  	
	            	 radioButton.setText("Day");
	            	 radioButton.setId(i);
	            	 radioButton.setChecked(true);
	            }
	            else{
	            	 radioButton.setText("Night");
	            	 radioButton.setId(i);  	
	            }
	            RadioGroup.LayoutParams rprms=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,  RadioGroup.LayoutParams.WRAP_CONTENT);
	            rgp.addView(radioButton,rprms);
	        }
	         
	        // Switching radio updates intDayNight (1 Day, 2 Night), the previous-reading label and
	        // OK's enabled state against the matching maximum.
	        rgp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Log.e("ch", ">"+group.getCheckedRadioButtonId());	
					
					if(group.getCheckedRadioButtonId() == 0)
					{
						intDayNight = 1;
						
						tvPreviousReading.setText("Previous reading: "+lastReadingDay);
	
						if(inputReading > lastReadingDay)
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
						else
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
						
					}
					else if(group.getCheckedRadioButtonId() == 1)
					{
						intDayNight = 2;
						tvPreviousReading.setText("Previous reading: "+lastReadingNight);
	
						if(inputReading > lastReadingNight)
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
						else
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
						
					}
									
				}
			});
	        
	        ((RadioButton)rgp.getChildAt(0)).setChecked(true);
	        // Day was checked before the listener was attached, and checking it again changes
	        // nothing, so no change event sets these; they are set here to match.
	        intDayNight = 1;	        
	        tvPreviousReading.setText("Previous reading: "+lastReadingDay);
	        
	        
	        myLayout.addView(rgp);
        }        
       
		myLayout.setOrientation(LinearLayout.VERTICAL);
		// Spacing around the view: 10 left, 0 top, 10 right, 20 bottom.
		alert.setView(myLayout,10,0,10,20);
        input.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				}
			
			// Re-checks OK on each edit; empty or whitespace-only text disables it, and
			// unparseable text counts as 0.
			public void afterTextChanged(Editable s) {
				if(input.getText().toString().trim().length() > 0){
					
					try {
						inputReading = Float.parseFloat(input.getText().toString().trim());
						
					} catch (Exception e) {
						e.printStackTrace();
						inputReading = 0.0f;
					}
					
					
					if(daynight.equalsIgnoreCase("y"))
					{
						if(intDayNight == 1)
						{
							if(inputReading > lastReadingDay)
							{
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
							else
							{
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							}
						}
						
						else if(intDayNight == 2)
						{
							if(inputReading > lastReadingNight)
							{
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
							else
							{
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							}
						}
					}
					else{
						
						// Without the day/night split intDayNight is -1, so the != 0 test passes
						// and only lastReading decides.
						if(inputReading > lastReading && intDayNight != 0)
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
						else
						{
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					}
					
				}
				else{
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		// Saves the reading locally, then starts the sync task.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// With intDayNight 0 a toast asks for a choice and the dialog is shown again.
				if(intDayNight == 0)
				{
					Toast.makeText(MetersInfo.this, "Please select day or night", Toast.LENGTH_SHORT).show();
					alert.show();
				}
				else
				{
					//insert textual data
					SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
					
					// The timestamp serves as both mrid and date_read; it is parsed with
					// yyyy-MM-dd HH:mm:ss to get dd/MM/yy for the meters row, which stays "" if
					// parsing fails.
					String lastRead = MyClass.getCurrentTimeStamp();
					String formatted_last_read = "";
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d = format.parse(lastRead);
						DateFormat outputFormat = new SimpleDateFormat("dd/MM/yy");
						formatted_last_read = outputFormat.format(d);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					ContentValues contentValues = new ContentValues();
					contentValues.put("mid", mid);
					contentValues.put("mrid", lastRead);	
					// Locale.US keeps a decimal point on any device locale, with two places: 1521
					// is stored as "1521.00".
					contentValues.put("reading", String.format(Locale.US, "%.2f", inputReading));
					contentValues.put("date_read", lastRead);
					
					// Night only when intDayNight is 2; Day (1) and the no-split case (-1) both
					// store "Y".
					if(intDayNight == 2)
						contentValues.put("day_reading", "N");
					else
						contentValues.put("day_reading", "Y");
					
					// Marks the new local row with IsSynced "0".
					contentValues.put("IsSynced", "0");				
					db.insert("Readings", null, contentValues);
					
					ContentValues contentValues1 = new ContentValues();
					contentValues1.put("last_read", lastRead);
					contentValues1.put("last_reading", String.format(Locale.US, "%.2f", inputReading));
					contentValues1.put(" formatted_last_read", formatted_last_read);
					
					// Updates the meters row, so after the reload the summary shows the new value
					// as the last reading.
					db.update("Meters", contentValues1, "mid=?", new String[]{mid});
					
					// Hides the keyboard before the task shows its progress dialog and restarts
					// the screen.
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					
					new updateMeterReading().execute();
				}
				
			}
		});		
		
		alert.setButton(AlertDialog.BUTTON_NEGATIVE	, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			// Canceled.
			}
		});

		// The buttons exist only after show, so OK can be disabled only after this call; it opens
		// disabled until valid input arrives.
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Maps a one-letter frequency code in any case to words, e.g. "q" gives "Quarterly"; unknown
	 * codes and "" give "".
	 */
	String getFrequency(String frequency_){
		String frequency = "";
		if(frequency_.equalsIgnoreCase("m"))
			frequency = "Monthly";
		else if(frequency_.equalsIgnoreCase("q"))
			frequency = "Quarterly";
		else if(frequency_.equalsIgnoreCase("h"))
			frequency = "Semi-Annual";
		else if(frequency_.equalsIgnoreCase("a"))
			frequency = "Annual";
		else if(frequency_.equalsIgnoreCase("b"))
			frequency = "Bi-Annually";
		
		return frequency;
	}
	
	/**
	 * After a reading is saved, runs the upload and download calls on a background thread, then
	 * restarts this activity so it shows fresh data.
	 */
	class updateMeterReading extends AsyncTask<String, String, String>{
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			// When not connected the task is cancelled and onPostExecute is called directly, so
			// the screen reloads from the local database without a sync.
			if(myClass.isConnected(MetersInfo.this) == false){				
				cancel(true);
				onPostExecute(null);
			}
			else{				
				super.onPreExecute();								
				 pd = ProgressDialog.show(MetersInfo.this, "", "Please Wait...", true, false);
			}
		}
		/**
		 * Calls UploadDataClass.addReading, then UpdateDb.download for the meters_history table
		 * with the stored token, and with lat, lon and user id in the URL; returns null because no
		 * result is needed.
		 */
		@Override
		protected String doInBackground(String... param) {
			UploadDataClass uploadDataClass = new UploadDataClass(getApplicationContext());					
			uploadDataClass.addReading(getApplicationContext());										
			UpdateDb updateDb = new UpdateDb();
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();			
			nvps.add(new BasicNameValuePair("token", MyClass.getToken(getApplicationContext())));
			updateDb.download(MetersInfo.this, myClass.getBaseUrl(getApplicationContext())+"/app-api/get-info.php?qd=Get&lat="+MyClass.lat+"&lon="+MyClass.lon+"&uid="
			+myClass.getUserId(getApplicationContext())+"&DataTable=meters_history",2, MetersInfo.this, nvps);	
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);				
			try {
				// Reopens this screen with CLEAR_TOP and the same mid and daynight extras, and
				// finish closes the current instance, so onCreate reloads everything. On the
				// offline path pd was never assigned, so dismiss ends in the catch after finish
				// has run.
				Intent intent = new Intent(MetersInfo.this, MetersInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("mid", mid);	
				intent.putExtra("daynight", daynight);
				startActivity(intent);
				finish();
				pd.dismiss();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
