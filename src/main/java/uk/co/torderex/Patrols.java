/*
 * Lists patrol jobs through a filter spinner whose five positions each load a SQL file from
 * assets. Each selection reruns the query, copies every row into patrol_data as seven strings,
 * rebuilds the adapter and updates the count message. Tapping a row opens PatrolsInfo for that
 * job. Tapping a row's next area reads the job's unordered flag and opens PatrolSchedule with
 * "Ordered" or "Unordered". onResume reloads the list once an adapter exists, so returning from
 * those screens refreshes it.
 */
package uk.co.torderex;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Patrols extends MenuActivity {

	/**
	 * Assigned only when a query returns at least one row, and never set back to null; onResume
	 * uses it as a marker that a load has happened.
	 */
	PatrolListAdapter patrolListAdapter;
	ListView patrol_list;
	/**
	 * Shared by the adapter and the click listeners. It is replaced on every reload, and its
	 * indexes match the list positions.
	 */
	ArrayList<ArrayList<String>> patrol_data;
	TextView patrol_count;
	MyClass myClass;
	Spinner patrol_filter_spinner;
	/**
	 * Overwritten on each next-button tap before it is passed to PatrolSchedule.
	 */
	private String patrol_order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTitle("Patrols");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patrols);
		patrol_order = "Ordered";
		myClass = new MyClass();
		patrol_list = (ListView) findViewById(R.id.patrols_listView1);
		patrol_count = (TextView) findViewById(R.id.textCountPatrol);
		patrol_filter_spinner = (Spinner) findViewById(R.id.patrol_spinner1);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.patrol_time, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		patrol_filter_spinner.setAdapter(adapter);

		patrol_filter_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Android reports the spinner's initial selection after layout, so the
						// first list load happens here rather than directly in onCreate.
						setPatrolList();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});
		// Tapping a row (outside its next button) opens the patrol's details.
		patrol_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Column 0 of the tapped row is the job id handed to the details screen.
				startActivity(new Intent(Patrols.this, PatrolsInfo.class).putExtra("jid", patrol_data.get(position).get(0)));
			}
		});

	}

	/// /// Making patrol list as per selected filter/////////////////////////////////

	void setPatrolList() {
		// Clearing the adapter first leaves the list empty when the new query returns no rows.
		patrol_list.setAdapter(null);
		patrol_data = new ArrayList<ArrayList<String>>();
		int position = patrol_filter_spinner.getSelectedItemPosition();
		OpenHelper dbm = new OpenHelper();
		SQLiteDatabase db = dbm.getDataHelper(this);

		Cursor c1 = null;

		// Positions 0 to 4 must follow the order of the R.array.patrol_time entries.
		if (position == 0)
			c1 = db.rawQuery(getQuery("All.sql"), null);
		else if (position == 1)
			c1 = db.rawQuery(getQuery("ThisMorning.sql"), null);
		else if (position == 2)
			c1 = db.rawQuery(getQuery("ThisAfterNoon.sql"), null);
		else if (position == 3)
			c1 = db.rawQuery(getQuery("Tomorrow.sql"), null);
		else if (position == 4)
			c1 = db.rawQuery(getQuery("ThisWeek.sql"), null);
		try {
		int len = c1.getCount();

		if (c1 != null && c1.getCount() > 0) {

			c1.moveToFirst();
			do {
				ArrayList<String> data = new ArrayList<String>();
				data.add(myClass.checkNull(c1.getString(0))); // Patrol job id is 0
				data.add(myClass.checkNull(c1.getString(1))); // Patrol job id status is 1
				data.add(myClass.checkNull(c1.getString(2))); // Patrol job
																
																// name is 2
				data.add(myClass.checkNull(c1.getString(3))); // Patrol job
																
																// description is 3
				data.add(myClass.checkNull(c1.getString(4))); // Whether patrol is missed is 4
				data.add(myClass.checkNull(c1.getString(5))); // Patrol Date is 5
				data.add(myClass.checkNull(c1.getString(8))); // ISSYNCING is 6
				patrol_data.add(data);
			} while (c1.moveToNext());
			patrolListAdapter = new PatrolListAdapter();
			patrol_list.setAdapter(patrolListAdapter);
		}

		// For example, three rows under a filter labelled X give "You have 3 patrols matching the
		// criteria X!" in black. Zero rows give the red "no patrols" message.
		if (len > 0) {
			patrol_count.setTextColor(Color.BLACK);
			patrol_count.setText("You have " + len + " patrols matching the criteria "
					+ patrol_filter_spinner.getSelectedItem().toString()+"!");
		} else {
			patrol_count.setTextColor(Color.RED);
			patrol_count.setText("You currently have no patrols matching the criteria "
					+ patrol_filter_spinner.getSelectedItem().toString()+"!");

		}

		} finally {	if (c1 != null) {c1.close();}}

	}

	protected void onResume() {
		super.onResume();
		// The first load comes from the spinner callback. Reloading only when an adapter exists
		// avoids a duplicate load, but it also means a screen whose first load found no rows is
		// not refreshed here.
		if (patrolListAdapter != null) {
			setPatrolList();
		}
	}

	class PatrolListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return patrol_data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; callers read patrol_data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View myView = convertView;
			// Rows are inflated only when there is no recycled view. The ViewHolder tag saves
			// repeating the findViewById lookups on reuse.
			if (myView == null) {
				LayoutInflater li = (LayoutInflater) Patrols.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				myView = li.inflate(R.layout.style_patrol_list, null);
				holder = new ViewHolder();
				holder.patrol_id_status = (TextView) myView
						.findViewById(R.id.TextView02);
				holder.name = (TextView) myView.findViewById(R.id.textView1);
				holder.description = (TextView) myView
						.findViewById(R.id.TextView01);
				holder.time = (TextView) myView.findViewById(R.id.TextView03);
				holder.patrol_next = (RelativeLayout) myView.findViewById(R.id.patrol_next);
				myView.setTag(holder);
			} else {
				holder = (ViewHolder) myView.getTag();
			}

			// Clearing first stops a recycled row from showing another patrol's text if filling
			// fails below.
			holder.patrol_id_status.setText("");
			holder.name.setText("");
			holder.description.setText("");
			holder.time.setText("");
			try {
				/////// GEtting patrol id Missed or not /////////////
				if (patrol_data.get(position).get(4).equals("Yes")) {
					holder.time.setTextColor(Color.RED);
				} else {
					holder.time.setTextColor(Color.BLACK);
				}

				holder.patrol_id_status.setText(
						patrol_data.get(position).get(0) + "-"
								+ patrol_data.get(position).get(1));
				holder.name.setText("Name :"
						+ patrol_data.get(position).get(2));
				holder.description.setText("Description :"
						+ patrol_data.get(position).get(3));

				// Expects the date and time separated by a space, for example "d t", which becomes
				// "d", "t" and the syncing flag on three lines. With no space, index 1 throws and
				// the exception is caught, leaving the time blank.
				String[] split_patrol_time = patrol_data.get(position).get(5).split(" ");
				holder.time.setText(split_patrol_time[0] + "\n" + split_patrol_time[1]+"\n"
								+ patrol_data.get(position).get(6));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The tag holds the job id, so the listener, which is re-created on every bind, reads
			// it from the view it receives.
			holder.patrol_next.setTag(patrol_data.get(position).get(0));
			holder.patrol_next.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) { //////////// clicking patrol next button
				OpenHelper dbm = new OpenHelper();
				SQLiteDatabase db = dbm.getDataHelper(Patrols.this);
				String unordered = "";
				Cursor c = db.query("Job_patrol_schedules",
						new String[] { "unordered" }, "jid=?",
						(new String[] { v.getTag().toString() }), null,
						null, null);
				try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					unordered = c.getString(0);
					// A null column and a missing schedule row both leave unordered as "".
					if (unordered == null)
						unordered = "";
				}
				} finally {	if (c != null) {c.close();}}
				// Only "Y", in either case, gives "Unordered"; every other value gives "Ordered".
				if (unordered.equalsIgnoreCase("Y"))
					patrol_order = "Unordered";
				else
					patrol_order = "Ordered";

				Intent i = new Intent(Patrols.this, PatrolSchedule.class);
				i.putExtra("jid", v.getTag().toString());
				i.putExtra("patrol_order", patrol_order);
				startActivity(i);
			   }
			});
			return myView;
		}
	}

	static class ViewHolder {
		TextView patrol_id_status;
		TextView name;
		TextView description;
		TextView time;
		RelativeLayout patrol_next;
	}

	/** Read a file in assets folder and return as String */
	String getQuery(String file_name) {
		StringBuilder buf = new StringBuilder();
		InputStream stream;
		try {
			stream = this.getAssets().open(file_name);
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String str;

			// Lines are joined with no separator and each empty line becomes one space, so the SQL
			// files need whitespace at line ends wherever tokens would otherwise run together.
			while ((str = in.readLine()) != null) {

				if (str.length() == 0)
					str = " ";
				buf.append(str);
			}
			// A read failure is swallowed and whatever text was read so far is returned.
			in.close();
		} catch (Exception e) {

		}
		// Logs the full query text at error level on every call.
		Log.e("Patrol Query", buf.toString() + "  >>");
		return buf.toString();
	}

}
