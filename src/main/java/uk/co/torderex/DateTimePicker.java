/*
 * Lets the user pick a date and time and hands the choice back through the static date_time field
 * rather than the result intent, formatted with zero-padded parts and seconds fixed at 00. The
 * field is reset to the current timestamp on every launch, so Cancel leaves that value in place
 * and finishes without RESULT_OK.
 */
package uk.co.torderex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torderex.common.MyClass;

public class DateTimePicker extends Activity {
	public static String date_time="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_picker);
		
		MyClass myClass=new MyClass();
		date_time=myClass.getCurrentTimeStamp();
		
		final DatePicker dp=(DatePicker) findViewById(R.id.datePicker1);
		
		final TimePicker tp=(TimePicker) findViewById(R.id.timePicker1);
		
		
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int day=dp.getDayOfMonth();
				String d="";
				if(day<10)
					d="0"+day;
				else
					d=d+day;
				
				// DatePicker months are zero-based, so index 0 becomes "01". For example, month
				// index 2, day 5 and a time of 9:07 produce "-03-05 09:07:00" after the year.
				int month=dp.getMonth()+1;
				String m="";
				if(month<10)
					m="0"+month;
				else
					m=m+month;
				
				int year=dp.getYear();
				String date=year + "-" + m + "-" + d;
				
				
				// Hours are written as 0–23; the two-digit padding applies to both hour and
				// minute.
				int h=tp.getCurrentHour();
				String hour="";
				if(h<10)
					hour="0"+h;
				else
					hour=hour+h;
				
				int mi=tp.getCurrentMinute();
				String min="";
				if(mi<10)
					min="0"+mi;
				else
					min=min+mi;
				String time=hour+":"+min+":00";
				date_time=date+" "+time;
				setResult(RESULT_OK);
				DateTimePicker.this.finish();
			}
		});
		
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DateTimePicker.this.finish();
				
			}
		});
		
		
	}
	
	 
	
}
