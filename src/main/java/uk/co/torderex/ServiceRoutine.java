/*
 * Shows a job's service routine as HTML text. onCreate shows a progress bar and starts a worker
 * thread that reads jid from the intent, fetches the distinct periods and then every routine line
 * joined through the job, and builds srInfoData. After srInfoData is assigned, the thread sends a
 * message to a main-thread Handler, which hides the bar and renders the HTML, so the text must be
 * complete before that message is sent. A job with no routine lines gets a fixed fallback message
 * instead.
 */
package uk.co.torderex;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class ServiceRoutine extends MenuActivity {

	ProgressBar progressBar;
	/**
	 * Written by the worker thread and read by the handler only after the message arrives.
	 */
	StringBuffer srInfoData;
	MyClass myClass;


	String jid, srid;
	OpenHelper help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setTitle("Service Routine");
        setContentView(R.layout.service_routine);
		
		myClass = new MyClass();

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);

		// Created on the UI thread, so handleMessage runs there and may touch views. Any message
		// triggers the display.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				progressBar.setVisibility(View.GONE);

				TextView srData = (TextView) findViewById(R.id.sr_textview);
				srData.setText(Html.fromHtml(srInfoData.toString()));
			}
		};

		// Database work runs off the UI thread so the screen stays responsive while loading.
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {

				Intent intent = getIntent();
				jid = intent.getStringExtra("jid");
				srid = intent.getStringExtra("srid");

				help = new OpenHelper();
				SQLiteDatabase db = OpenHelper.getDataHelper(ServiceRoutine.this);
				
				// dord is cast to an integer so lines sort numerically: 2 comes before 10, whereas
				// text ordering would put "10" first.
				String query = "select * from( "
						+ "select service_routines.iid,"
						+ "service_routines.srid as name,"
						+ "service_routines.descr,"
						+ "service_routine_lines.period as period, "
						+ "CAST ( dord AS INTEGER) as dord,"
						+ "service_routine_lines.itm,"
						+ "service_routine_lines.act,"
						+ "service_routine_lines.notes from jobs "
						+ "join service_routines on jobs.srid = service_routines.iid "
						+ "join service_routine_lines on service_routines.iid = service_routine_lines.iid " +
						"where jid = ? ) as FinalTable order by period,dord";
				
				// The order of these distinct periods sets the order of the Frequency sections.
				String query2 = "select DISTINCT(period) as period from( "
						+ "select service_routine_lines.period, "
						+ "CAST ( dord AS INTEGER) as dord "
						+ "from jobs "
						+ "join service_routines on jobs.srid = service_routines.iid "
						+ "join service_routine_lines on service_routines.iid = service_routine_lines.iid " +
						"where jid = ? ) as FinalTable order by period,dord";
				
				// jid is bound as a parameter
				String[] selectionArgs = { String.valueOf(jid) };

				Cursor cursor = db.rawQuery(query2, selectionArgs);
				
				ArrayList<String> period = new ArrayList<String>();
				
				// The inner joins return nothing when the job has no routine or the routine has no
				// lines, which leads to the fallback text.
				if(cursor.getCount()>0){
					
					cursor.moveToFirst();
					
					do {
						period.add(checkNull(cursor.getString(0)));
					} while (cursor.moveToNext());
					
					cursor.close();
					cursor = db.rawQuery(query, selectionArgs);

					ArrayList<ArrayList<String>> serviceRoutineData = new ArrayList<ArrayList<String>>();					
					srInfoData = new StringBuffer("");

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							ArrayList<String> data = new ArrayList<String>();
							// Columns 1, 2, 3, 5, 6 and 7 become entries 0 to 5: name, descr,
							// period, itm, act and notes. Columns 0 and 4 (dord) are not kept.
							data.add(checkNull(cursor.getString(1)));
							data.add(checkNull(cursor.getString(2)));
							data.add(checkNull(cursor.getString(3)));
							
							data.add(checkNull(cursor.getString(5)));
							data.add(checkNull(cursor.getString(6)));
							data.add(checkNull(cursor.getString(7)));

							serviceRoutineData.add(data);

						} while (cursor.moveToNext());
						
						// The name and description are taken from the first row only.
						if (serviceRoutineData.size() > 0) {

							srInfoData.append("<b>Name: "
									+ serviceRoutineData.get(0).get(0) + "</b>"
									+ "<br><br>");

							srInfoData.append("<b>Description: "
									+ serviceRoutineData.get(0).get(1) + "</b>"
									+ "<br><br>");

						}
						
						// For each period, lines whose period matches case-insensitively are
						// appended in query order, and empty item, action or note fields are
						// omitted. With periods ["Monthly", "Yearly"], the Monthly heading comes
						// first, followed by its lines.
						for(int i = 0; i<period.size(); i++){
							srInfoData.append("<b>Frequency: "
									+ period.get(i) + "</b>"
									+ "<br><br>");
							
							for (int j = 0; j < serviceRoutineData.size(); j++) {
								if(period.get(i).equalsIgnoreCase(serviceRoutineData.get(j).get(2))){								
									if (!serviceRoutineData.get(j).get(3).equals("")) {
										srInfoData.append("Item: "
												+ serviceRoutineData.get(j).get(3) + "<br><br>");
									}
		
									if (!serviceRoutineData.get(j).get(4).equals("")) {
										srInfoData.append("Action: "
												+ serviceRoutineData.get(j).get(4) + "<br><br>");
									}
		
									if (!serviceRoutineData.get(j).get(5).equals("")) {
										srInfoData.append("Note: "
												+ serviceRoutineData.get(j).get(5) + "<br><br>");
									}
								}
							}
						}					
					}
					
					cursor.close();

					handler.sendEmptyMessage(0);
				} else {
					cursor.close();
					srInfoData = new StringBuffer("No service routine lines for this job.");
					handler.sendEmptyMessage(0);
				}
			}
		});

		// Runs just below normal priority so the UI thread is favoured while the lines load.
		myThread.setPriority(Thread.NORM_PRIORITY - 1);
		myThread.start();
	}

	/**
	 * Turns null into "" so the equals checks and string concatenation above never see null.
	 */
	String checkNull(String data) {
		if (data == null)
			return "";
		else
			return data;

	}
}
