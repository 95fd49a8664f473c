/*
 * Lists jobs from the local SQLite database on an Android screen, filtered by three spinners: job
 * type, due-time window and customer. Picking a type or a time rebuilds the customer spinner
 * through setCustomerData, then calls setJobsList. setJobsList builds one SQL string from the
 * shared fields job_type, job_time_id and customer, runs it, and hands thirteen string columns per
 * row to a JobListAdapter. The adapter binds each row to a recycled view and, on tap, opens
 * JobInfo with the job id, except for rows whose id contains "NEW_JOB". onResume reloads the list
 * only once a first load has created the adapter.
 */
package uk.co.torderex;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class Jobs extends MenuActivity {
	/**
	 * Null until setJobsList first runs; onResume uses this to tell whether a list has been loaded
	 * yet.
	 */
	private JobListAdapter jobListAdapter ;
	/**
	 * Set from the intent extra, then by the type spinner to "All", "PM", "Non-PM" or "My"; any
	 * other value is used as a literal job_type in the queries.
	 */
	private String job_type;
	/**
	 * Position of the time spinner, 0 to 6, which picks the date clause in setJobsList.
	 */
	private int job_time_id;
	private Spinner job_time_spinner, job_types_spinner;
	/**
	 * SQL fragment appended right after the where clause: either empty or " AND jobs.cid=<id>"
	 * from the customer spinner.
	 */
	private String customer;
	private TextView job_count;
	private ProgressBar progressBar_jobs;
	private ListView jobsList;
	private MyClass myClass;
	/**
	 * Built here in onCreate, but setJobsList rebuilds it for time positions 0 to 6 before each
	 * query.
	 */
	private String where_condition;
	private String TAG="torderex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Jobs");
		setContentView(R.layout.jobs);
		
		job_count = (TextView) findViewById(R.id.textCountJob);
		
		Intent intent = getIntent();

		// With no "job_type" extra the screen starts with every non-Patrol job.
		if (intent.getStringExtra("job_type") != null) {
			// get the type of job to be displayed
			job_type = intent.getStringExtra("job_type");
		} else {
			job_type = "All";
		}
		customer = "";
		job_time_id = 0;
		myClass = new MyClass();
		progressBar_jobs = (ProgressBar) findViewById(R.id.progressBar_jobs);
		jobsList = (ListView) findViewById(R.id.jobs_listView1);
		
		// this is default where condition before loading by get all jobs (Non-Patrol)
		if(job_type.equals("All")){
			where_condition = "where job_type !='Patrol'";
		}else{
			// Single quotes are doubled so the value stays one SQL string literal; for example a
			// type O'Neil becomes 'O''Neil'.
			where_condition = "where job_type='" + job_type.replace("'", "''") + "'";
		}
		// get the types of jobs from xml
		job_types_spinner = (Spinner) findViewById(R.id.jobs_spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.jobs_types, R.layout.my_spinner_textview);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		job_types_spinner.setAdapter(adapter);

		// These positions match the listener's mapping below (1 is PM, 2 is Non-PM); any other
		// type leaves position 0, which the listener maps to "All" when it runs for that position.
		if (job_type.equals("Non-PM")) {
			job_types_spinner.setSelection(2);
		} else if (job_type.equals("PM")) {
			job_types_spinner.setSelection(1);
		} 

		job_types_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The old list is cleared and the progress bar shown until setJobsList hides it
				// again.
				jobsList.setAdapter(null);
				progressBar_jobs.setVisibility(View.VISIBLE);
				// get the type of job to be displayed
				if (position == 0) {
					// get all jobs
					job_type = "All";
				} else if (position == 1) {
					// get preventive maintenance jobs only
					job_type = "PM";
				} else if (position == 2) {
					// get non-preventive maintenance jobs only
					job_type = "Non-PM";
				} else if (position == 3) {
					// get jobs for your engineer only
					job_type = "My";
				}

				// setCustomerData runs first because it resets customer to empty, so the new list
				// is not filtered by a customer picked under the previous type.
				setCustomerData();
				setJobsList();
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Left blank intentionally
			}
		});

		// Second spinner display the time the job in the periods specified in
		// the XML
		job_time_spinner = (Spinner) findViewById(R.id.jobs_time_spinner2);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.jobs_time, R.layout.my_spinner_textview);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		job_time_spinner.setAdapter(adapter2);

		job_time_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				jobsList.setAdapter(null);
				progressBar_jobs.setVisibility(View.VISIBLE);
				// Changing the time window also rebuilds the customer spinner and drops any
				// customer filter; the customer query does not depend on job_time_id, so the order
				// of these two lines does not change it.
				setCustomerData();
				job_time_id = position;
				setJobsList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Left blank intentionally
			}
		});
		
	}
	
	/**
	 * Fills the customer spinner with "All Customers" followed by each customer that has jobs of
	 * the current type, keeping a parallel cid list that is shifted by one against the spinner
	 * positions.
	 */
	void setCustomerData() {
		customer = "";
		
		OpenHelper datahelper = new OpenHelper();
		SQLiteDatabase db = datahelper.getDataHelper(Jobs.this);

		String query;
		String where_condition_cust = "";
		
		// "My" uses the same non-Patrol clause as "All", so the customer list is not narrowed to
		// the current engineer.
		if (job_type.equals("All") || job_type.equals("My")) {
			where_condition_cust = "where job_type!='Patrol'";
		} else {
			where_condition_cust = "where job_type='" + job_type.replace("'", "''") + "'";
		}
		query = "select DISTINCT(jobs.cid),Customers.customer from jobs join Customers on jobs.cid = Customers.cid "
				+ where_condition_cust + " order by customer";

		Cursor cursor = db.rawQuery(query, null);
		
		final Spinner customer_spinner = (Spinner) findViewById(R.id.customers_spinner3);
		final ArrayList<String> cid = new ArrayList<String>();
		try {
		int len =  cursor.getCount();
		// The spinner appears only when at least two customers match; with zero or one it is
		// hidden and cid stays empty.
		if (len > 1) {
				ArrayAdapter<String> customers = new ArrayAdapter<String>(Jobs.this,
						R.layout.my_spinner_textview);
				customers.add("All Customers");
				cursor.moveToFirst();
				do {
					cid.add(cursor.getString(0));
					customers.add(cursor.getString(1));

				} while (cursor.moveToNext());
				customers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				customer_spinner.setAdapter(customers);
				customer_spinner.setVisibility(View.VISIBLE);
			} else {
				customer_spinner.setVisibility(View.GONE);
			}
		} finally{
			if(cursor!=null){
				cursor.close();
			}
		}

		// A new listener is set on every call and captures this call's cid list, so positions
		// always index the list built just above.
		customer_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				jobsList.setAdapter(null);
				progressBar_jobs.setVisibility(View.VISIBLE);
				if (cid.size() > 0) {
					// Position 0 is "All Customers", so the cid index is position minus one; for
					// example position 3 selects cid.get(2), the third customer row.
					if (position == 0) {
						customer = "";
					} else {
						customer = " AND jobs.cid=" + cid.get(position - 1);
					}
					setJobsList();
				} else {
					// An empty cid list means the spinner was hidden, so no customer filter
					// applies.
					customer = "";
					setJobsList();
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Left blank intentionally
			}
		});

	}
	
	

	/**
	 * Builds the where clause from job_type, job_time_id and customer, runs the job query, fills
	 * the list adapter and writes the match count with the labels of both spinners.
	 */
	void setJobsList() {
				
		String isOverDueStr = "";
		String where_condition_job_list = "";
		if (job_type.equals("All") || job_type.equals("My")) {
			where_condition_job_list = "where job_type!='Patrol'";
		} else {
			where_condition_job_list = "where job_type='" + job_type.replace("'", "''") + "'";
		}
		// SQLite's date('now') is UTC. Position 2 is due tomorrow, 3 is today through seven days
		// ahead inclusive, and 4 is the current month (start of month, plus one month, minus one
		// day, e.g. the 1st to the 31st). Position 5 adds no date clause and filters the outer
		// query on IsRed. Position 6 is a reminder date before today.
		if (job_time_id == 0) {				
			where_condition = where_condition_job_list;
		}else if (job_time_id == 1) {
			where_condition = where_condition_job_list + " AND date(date_due) = date('now') ";
		}else if (job_time_id == 2) {
			where_condition = where_condition_job_list + " AND date(date_due) = date('now','1 day') ";
		}else if (job_time_id == 3) {
			where_condition = where_condition_job_list + " AND date(date_due) BETWEEN date('now') and date('now','7 day') ";
		}else if (job_time_id == 4) {
			where_condition = where_condition_job_list + " AND date(date_due) BETWEEN date('now','start of month') and date('now','start of month','+1 month','-1 day') ";
		}else if (job_time_id == 5) {
			where_condition = where_condition_job_list;
			isOverDueStr = " where IsRed = 'Y'";
		}else if (job_time_id == 6) {
			where_condition = where_condition_job_list + " AND date(date_reminder) < date('now') ";
		}

		OpenHelper datahelper = new OpenHelper();
		SQLiteDatabase db = datahelper.getDataHelper(Jobs.this);
		String query;
		
		// Both queries keep only rows where eng_complete is empty; "My" also limits them to jobs
		// whose eid is the current user. The outer CASE marks a job red when it is overdue and
		// either the engineer is not on site or the completion due time has passed. Overdue with
		// the engineer on site and completion not yet due gives 'N'. Combinations not listed give
		// NULL, which the IsRed = 'Y' filter drops. The selected column order, jid to isNew at
		// indexes 0 to 12, is what the adapter reads by index.
		if (job_type.equals("My")) {
			query =" Select jid, stt, description, date_due, job_type, location, cid, customer, due_date, name"
						+ ", CASE"
						+" WHEN IsOverDueJob = 'N' AND IsEngOnSite = 'N' AND IsDateDueComp = 'N' THEN 'N'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'N' AND IsDateDueComp = 'N' THEN 'Y'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'Y' AND IsDateDueComp = 'N' THEN 'N'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'Y' AND IsDateDueComp = 'Y' THEN 'Y'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'N' AND IsDateDueComp = 'Y' THEN 'Y'"
						+" END As IsRed"
						+ ", Day, isNew"
						+" From ("
						
						+ " SELECT isNew, jid, stt, description"
						+", case cast (strftime('%w', date_due) as integer)"
						+"when 0 then 'Sun'"
						+"when 1 then 'Mon'"
						+"when 2 then  'Tue'"
						+"when 3 then 'Wed'"
						+"when 4 then 'Thu'"
						+"when 5 then 'Fri'"
						+"else 'Sat'"
						+" end as Day"
						+", strftime('%H:%M',date_due)  As date_due"
						+", strftime('%d-%m-%Y', date(jobs.date_due)) as due_date, job_type,location, jobs.cid, Customers.customer, Users.name"							
						+", CASE WHEN datetime('now') > datetime(jobs.date_due) THEN 'Y' ELSE 'N' END As IsOverDueJob"
						+", CASE WHEN jobs.eng_on_site IS NOT NULL AND length(jobs.eng_on_site)>0 THEN 'Y' ELSE 'N' END  As IsEngOnSite"
						+", CASE WHEN datetime('now') > datetime(jobs.date_due_comp) THEN 'Y' ELSE 'N' END As  IsDateDueComp"
						+", jobs.isNew"						
						+" FROM jobs join Customers on jobs.cid = Customers.cid left join Users on jobs.eid = Users.uid "
						+ where_condition+ customer	+ " and eng_complete=''"				
						+ "  AND Jobs.eid='"
						+ myClass.getUserId(getApplicationContext()) + "'"
						+ " order by jobs.date_due"
						+"  ) JobsTable"+isOverDueStr;
			} else {
				// Same query as the "My" branch without the engineer restriction. The weekday CASE
				// maps strftime %w (0 is Sunday); its ELSE covers 6 and also a NULL date, which
				// yields 'Sat'.
				query = " Select jid, stt, description, date_due, job_type, location, cid, customer, due_date, name"
						+ ", CASE"
						+" WHEN IsOverDueJob = 'N' AND IsEngOnSite = 'N' AND IsDateDueComp = 'N' THEN 'N'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'N' AND IsDateDueComp = 'N' THEN 'Y'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'Y' AND IsDateDueComp = 'N' THEN 'N'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'Y' AND IsDateDueComp = 'Y' THEN 'Y'"
						+" WHEN IsOverDueJob = 'Y' AND IsEngOnSite = 'N' AND IsDateDueComp = 'Y' THEN 'Y'"
						+" END As IsRed"
						+ ", Day, isNew"
						+" From ("
						+ " SELECT isNew, jid, stt, description"
						+", case cast (strftime('%w', date_due) as integer)"
						+"when 0 then 'Sun'"
						+"when 1 then 'Mon'"
						+"when 2 then  'Tue'"
						+"when 3 then 'Wed'"
						+"when 4 then 'Thu'"
						+"when 5 then 'Fri'"
						+"else 'Sat'"
						+" end as Day"
						+", strftime('%H:%M',date_due)  As date_due"
						+", strftime('%d-%m-%Y', date(jobs.date_due)) as due_date, job_type,location, jobs.cid, Customers.customer, Users.name"
						+", CASE WHEN datetime('now') > datetime(jobs.date_due) THEN 'Y' ELSE 'N' END As IsOverDueJob"
						+", CASE WHEN jobs.eng_on_site IS NOT NULL AND length(jobs.eng_on_site)>0 THEN 'Y' ELSE 'N' END  As IsEngOnSite"
						+", CASE WHEN datetime('now') > datetime(jobs.date_due_comp) THEN 'Y' ELSE 'N' END As  IsDateDueComp"
						+" FROM jobs join Customers on jobs.cid = Customers.cid left join Users on jobs.eid = Users.uid "
						+ where_condition+ customer	+ " and eng_complete='' order by jobs.date_due"
						+"  ) JobsTable"+isOverDueStr;
		}
		
		Log.v("query", ">" + query);
		// The query is built by string concatenation, so customer and type fragments must already
		// be valid SQL.
		Cursor cursor = db.rawQuery(query, null);
		try{
		// Row count used below to choose between the count message and the red "no jobs" message.
		int len =  cursor.getCount();
		ArrayList<ArrayList<String>> jobListData;
		jobListData = new ArrayList<ArrayList<String>>();
		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			do {
				ArrayList<String> data = new ArrayList<String>();
				// Each of the thirteen columns is read as a string through myClass.checkNull, in
				// the same order the adapter indexes them.
				data.add(myClass.checkNull(cursor.getString(0)));
				data.add(myClass.checkNull(cursor.getString(1)));
				data.add(myClass.checkNull(cursor.getString(2)));
				data.add(myClass.checkNull(cursor.getString(3)));
				data.add(myClass.checkNull(cursor.getString(4)));
				data.add(myClass.checkNull(cursor.getString(5)));
				data.add(myClass.checkNull(cursor.getString(6)));
				data.add(myClass.checkNull(cursor.getString(7)));
				data.add(myClass.checkNull(cursor.getString(8)));
				data.add(myClass.checkNull(cursor.getString(9)));
				data.add(myClass.checkNull(cursor.getString(10)));
				data.add(myClass.checkNull(cursor.getString(11)));
				data.add(myClass.checkNull(cursor.getString(12)));
				jobListData.add(data);

			} while (cursor.moveToNext());
		}

		
			// A new adapter is set even when there are no rows, so an empty result clears the
			// list.
			jobListAdapter = new JobListAdapter(jobListData);
			jobsList.setAdapter(jobListAdapter);
			progressBar_jobs.setVisibility(View.GONE);
			if(len>0){							
				job_count.setTextColor(Color.BLACK);
				job_count.setText("You have "+len+" jobs matching the criteria "+
				job_types_spinner.getSelectedItem().toString() + " and "+job_time_spinner.getSelectedItem().toString()+"!");
			}else{
				job_count.setTextColor(Color.RED);
				job_count.setText("You currently have no jobs matching the criteria "+
						job_types_spinner.getSelectedItem().toString() + " and "+job_time_spinner.getSelectedItem().toString()+"!");
			}
		
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}
		}
	
	/**
	 * The first load comes from the spinner listeners; later resumes, such as returning from
	 * JobInfo, re-run the query so edits show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (jobListAdapter != null) {
			setJobsList();
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static class ViewHolder {
		TextView job_id, job_customer, job_description, job_time, eng_name, job_location, due_date;
		RelativeLayout next_job_info;
	}

	/**
	 * Each item is a list of thirteen strings in the query's column order: 0 jid, 1 stt, 2
	 * description, 3 HH:MM time, 5 location, 7 customer, 8 dd-mm-yyyy date, 9 engineer, 10 IsRed,
	 * 11 weekday, 12 isNew.
	 */
	class JobListAdapter extends BaseAdapter {

		ArrayList<ArrayList<String>> jobListData;
		LayoutInflater inflat;

		JobListAdapter(ArrayList<ArrayList<String>> listData) {
			jobListData = listData;
			inflat = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return jobListData.size();
		}

		/**
		 * Returns the position rather than the row data.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View myView, ViewGroup parent) {

			ViewHolder holder;
			if (myView == null) {

				myView = inflat.inflate(R.layout.style_job_list, null);
				holder = new ViewHolder();
				holder.job_id = (TextView) myView
						.findViewById(R.id.jid_TextView01);
				holder.job_description = (TextView) myView
						.findViewById(R.id.desc_TextView03);
				holder.job_customer = (TextView) myView
						.findViewById(R.id.cust_TextView02);
				holder.job_location = (TextView) myView
						.findViewById(R.id.loc_textView2);
				holder.job_time = (TextView) myView
						.findViewById(R.id.time_textView);
				holder.due_date = (TextView) myView
						.findViewById(R.id.due_text);
				holder.eng_name = (TextView) myView
						.findViewById(R.id.engName_TextView01);
				holder.next_job_info = (RelativeLayout) myView
						.findViewById(R.id.next_job_info);
				myView.setTag(holder);

			} else {

				holder = (ViewHolder) myView.getTag();
			}

			// Recycled views keep the previous row's text, so every field is cleared before
			// binding.
			holder.job_id.setText("");
			holder.job_description.setText("");
			holder.job_customer.setText("");
			holder.job_location.setText("");
			holder.eng_name.setText("");
			holder.job_time.setText("");
			holder.due_date.setText("");

			try {
				// IsRed at index 10 colors the time red; the text is the HH:MM time above the
				// weekday. Any exception here is printed and binding goes on with the other
				// fields.
				if (jobListData.get(position).get(10).equalsIgnoreCase("y")) {
					holder.job_time.setTextColor(Color.RED);
					holder.job_time.setText(jobListData.get(position).get(3)
							+ "\n"
							+ jobListData.get(position).get(11));
					
				} else {
					holder.job_time.setTextColor(Color.BLACK);
					holder.job_time.setText(jobListData.get(position).get(3)
							+ "\n"
							+ jobListData.get(position).get(11));
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Ids containing NEW_JOB show "Pending Synch" in place of the "jid-stt" label, and the
			// click handler below ignores them.
			if (jobListData.get(position).get(0).trim().contains("NEW_JOB")){
				holder.job_id.setText("Pending Synch");
			}
			else
			{
				holder.job_id.setText(jobListData.get(position).get(0) + "-"
						+ jobListData.get(position).get(1));
								
			}
			
			holder.job_description.setText("Description: "
					+ jobListData.get(position).get(2));
			holder.job_customer.setText("Customer: "
					+ jobListData.get(position).get(7));
			holder.job_location.setText("Location: "
					+ jobListData.get(position).get(5));
			holder.eng_name.setText("Engineer: "
					+ jobListData.get(position).get(9));
			
			Log.e("due_date",jobListData.get(position).get(8)+" >>");
			
			// Index 8 holds the date as dd-mm-yyyy from the query's strftime, which is what gets
			// passed to MyClass.newDateFormateForList.
			holder.due_date.setText("Due Date: "+MyClass.newDateFormateForList(jobListData.get(position).get(8)));
			
			// isNew 'Y' gives a light grey background; both branches set a color because recycled
			// views would otherwise keep the old one.
			if (jobListData.get(position).get(12).equalsIgnoreCase("Y")) {
				holder.next_job_info.setBackgroundColor(Color.LTGRAY);
			}else{
				holder.next_job_info.setBackgroundColor(Color.WHITE);
			}
			
			// The position is stored as a string tag and parsed back on click; the listener is
			// replaced on every bind.
			holder.next_job_info.setTag("" + position);
			holder.next_job_info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String jid = "";
					int pos = Integer.parseInt(v.getTag().toString().trim());
					
					// if the job is not marked as a New Job edit job information
					if (!jobListData.get(pos).get(0).trim().contains("NEW_JOB")){
						Intent i = new Intent(Jobs.this, JobInfo.class);
						jid = jobListData.get(pos).get(0);
						i.putExtra("jid", jid);
						startActivity(i);
						}
									
					
				}
			});
			
			
			return myView;
		}
	}

}
