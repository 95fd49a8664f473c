/*
 * Shows one patrol job's details and its points, and lets the user start the patrol, record each
 * point through a screen that matches its requirement type, mark N/A points as missed or
 * completed, and finish the patrol. onCreate reads the job id and order mode from the intent, then
 * runs chkLastRecord, chkStatus, setListAdapter and setData; after a point is recorded, the same
 * refresh chain runs again with setPatrolList in place of setListAdapter. The methods share state
 * through fields: chkStatus sets status, time and flag_inProgress, setPatrolList fills patrol_data
 * and time_list, and the adapter and click listeners read them. Point screens are started for
 * result with MARK_POINT, and isLastRecord decides whether finishing opens CompletePatrols or
 * completes the patrol directly and returns to Patrols.
 */
package uk.co.torderex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PatrolSchedule extends MenuActivity {

	/**
	 * One row per patrol point in sort order, each holding the 13 strings read in setPatrolList;
	 * index 11 is the point status and index 12 is the requirement label that getView switches on.
	 */
	ArrayList<ArrayList<String>> patrol_data;
	SQLiteDatabase db;
	OpenHelper help;
	PatrolListAdapter Padaptor;
	TextView time_text, start_complete_text, title;
	/**
	 * status holds the job line "jid - stt" from chkStatus, time holds the raw date_due, and
	 * schedule_id is the job's first schedule id as loaded by chkLastRecord.
	 */
	String jid, status, time, patrol_order, schedule_id;
	MyClass myClass;
	/**
	 * Request code for every point screen; onActivityResult only refreshes the screen for this
	 * code with RESULT_OK.
	 */
	private static int MARK_POINT = 999;
	ListView patrol_list;
	ImageView img, imgMissed;
	/**
	 * True when status does not contain "Registered"; getView shows the point action icons only
	 * while it is true.
	 */
	boolean flag_inProgress;
	/**
	 * chkLastRecord only tests isLastRecord for null, so any value, such as the "Yes" sent for the
	 * last point, triggers the completion check.
	 */
	private String isLastRecord, isLastTemp;
	private LinearLayout llMissed;
	/**
	 * Expected time "HH:mm" for each row of patrol_data, at the same index, rebuilt by
	 * setPatrolList.
	 */
	ArrayList<String> time_list;

	/**
	 * The init calls must run in this order: chkStatus sets status, time and flag_inProgress, and
	 * setListAdapter fills time_list, before setData reads them. Reversed, the button would show
	 * as start and the time range would lose its end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Patrol Schedule");
		setContentView(R.layout.patrols_schedule);


		// This default is replaced just below by the intent extra, and the null check restores it
		// when the extra is absent.
		patrol_order = "Ordered";
		myClass = new MyClass();
		status = "Registered";
		time = null;
		flag_inProgress = false;

		// Getting data from intent
		Intent i = getIntent();
		jid = i.getStringExtra("jid");
		patrol_order = i.getStringExtra("patrol_order");
		isLastRecord = i.getStringExtra("isLastRecord");
		isLastTemp = isLastRecord;

		if (patrol_order == null)
			patrol_order = "Ordered";
		
		// Getting UI object
		help = new OpenHelper();
		patrol_list = (ListView) findViewById(R.id.patrols_listView1);
		img = (ImageView) findViewById(R.id.imageView2);
		start_complete_text = (TextView) findViewById(R.id.TextView05);
		time_text = (TextView) findViewById(R.id.TextView06);
		title = (TextView) findViewById(R.id.TextView03);
		imgMissed = (ImageView) findViewById(R.id.imgMissed);
		llMissed = (LinearLayout)findViewById(R.id.llMissed);
		
		// if order patrol or un-order patrol
		myClass.setPatrolOrder(this, patrol_order);

		// Getting last record and schedule_id for order patrol
		chkLastRecord();
		
		// getting patrol status 
		chkStatus();
		
		//Setting Adaptor to list view
		setListAdapter();
		
		//Setting data like patrol name, time 
		setData();
	}

	/**
	 * Runs only when a last-record marker is present or the patrol is Unordered. It loads the
	 * job's first schedule_id into the field, then calls isLastRecord(null, 1) so the completion
	 * check runs without a "Wrong order" toast.
	 */
	private void chkLastRecord() {
		// check whether this is the last record
		try {
			if (isLastRecord != null || patrol_order.equalsIgnoreCase("Unordered")) {
				db = help.getDataHelper(this);
				Cursor c = db.query("Job_patrol_schedules",
						new String[] { "schedule_id" }, "jid=?",
						new String[] { jid }, null, null, null);
				try {
					// With no schedule row, schedule_id keeps its previous value, which is null on
					// first creation.
					if (c.getCount() > 0) {
						c.moveToFirst();
						schedule_id = c.getString(0);
					}
				} finally {
					if (c != null)
						c.close();
				}

				// id 1 marks an automatic check. In the Ordered branch, the null view makes it use
				// the stored schedule_id; in the other branch, id 1 only suppresses the toast.
				isLastRecord(null, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the job's status line, schedule name, description and date_due through a left join, so
	 * a job without a schedule row still yields its status. The first column joins jid and stt, so
	 * status looks like "<jid> - In Progress" and the Registered test below is a substring match.
	 */
	private void chkStatus() {
		// get patrol status
		try {
			db = help.getDataHelper(this);
			Cursor c = db
					.rawQuery(
							"select Jobs.jid||' - '||Jobs.stt as stt,Job_patrol_schedules.name,Job_patrol_schedules.description,date_due from Jobs left join Job_patrol_schedules on Jobs.jid = Job_patrol_schedules.jid where Jobs.jid = ?",
							new String[] { String.valueOf(jid) });
			// Stays empty when the job row is missing, which leaves title blank while status keeps
			// its previous value.
			StringBuffer main_text = new StringBuffer("");
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					status = myClass.checkNull(c.getString(0));
					main_text.append(status + "<br>");
					main_text.append("<b>"+ myClass.checkNull(c.getString(1)) + " - " + patrol_order+ "</b><br>");
					main_text.append(myClass.checkNull(c.getString(2))	+ "<br>");
					// Raw date_due text; setData cuts out its HH:mm part, and setPatrolList parses
					// it with the yyyy-MM-dd HH:mm:ss pattern.
					time = myClass.checkNull(c.getString(3));
				}

				// Any status without the word Registered counts as in progress, which makes
				// getView show the point icons and setData show the complete button.
				if (status.contains("Registered"))
					flag_inProgress = false;
				else
					flag_inProgress = true;

				// main_text carries br and b tags, so it is rendered through Html.fromHtml instead
				// of being set as plain text.
				title.setText(Html.fromHtml(main_text.toString()));
			} finally {
				if (c != null)
					c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a fresh empty patrol_data and a new adapter bound to it, then fills the data through
	 * setPatrolList, which notifies the adapter once rows exist.
	 */
	private void setListAdapter() {
		// Set adapter on the patrol list
		try {
			patrol_list.setAdapter(null);
			patrol_data = new ArrayList<ArrayList<String>>();
			Padaptor = new PatrolListAdapter();
			patrol_list.setAdapter(Padaptor);

			setPatrolList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setData() {
		// Shows the start time and the time of the last point.
		// Status registered - start button, which asks to put the patrol in progress.
		// Status in progress - complete button, which completes the patrol on its
		// last point, otherwise opens the complete patrol page.
		try {
			// Stays empty if time is null or not in "date time" form; the display then becomes " -
			// end", or an empty string if time_list is also missing.
			String t = "";
			if (time != null) {
				try {
					// For a date_due whose time part is "14:30:00", splitting on the space and
					// then on ':' gives "14" and "30", so t becomes "14:30". A value without a
					// space throws and is caught, leaving t empty.
					String split_array[] = time.split(" ");
					String splt[] = split_array[1].split(":");
					t = splt[0] + ":" + splt[1];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The end of the range is the expected time of the last point. If time_list is
				// null or empty, the get throws and only the start time is shown, e.g. "14:30".
				time_text.setText(t + " - " + time_list.get(time_list.size() - 1));
			} catch (Exception e) {
				time_text.setText("" + t);
			}
			// Each branch replaces img's click listener, so running setData again after a status
			// change switches the same button from start to complete.
			if (status.contains("Registered")) {
				start_complete_text.setText("start");
				img.setBackgroundResource(R.drawable.play_btn);
				img.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

							db = help.getDataHelper(PatrolSchedule.this);
							// Counts patrol jobs already In Progress whose eng_complete is an
							// empty string; the start dialog appears only when that count is 0.
							Cursor c = db.query("Jobs", null,
									"stt=? and job_type=? and eng_complete=?",
									new String[] { "In Progress", "Patrol", "" }, null, null,
									null);
							try {

								int count = c.getCount();
								if (count == 0) {
									// no other patrol in progress, ask to start this one
									Dialog dialog = myDialog();
									dialog.show();
								} else {
									Toast
											.makeText(
													PatrolSchedule.this,
													"Another patrol already started",
													Toast.LENGTH_LONG).show();
								}
							} finally {
								if (c != null)
									c.close();
							}
					}
				});
			} else {
				start_complete_text.setText("complete");
				img.setBackgroundResource(R.drawable.scroll_complete);
				img.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
								db = help.getDataHelper(PatrolSchedule.this);
								// A local that shadows the field, so this handler re-reads the
								// schedule id from the database on every tap.
								String schedule_id = null;
								Cursor c2 = db
										.query(
												"Job_patrol_schedules",
												new String[] { "schedule_id" },
												"jid=?",
												new String[] { jid }, null, null,
												null);
								try {
									if (c2.getCount() > 0) {
										c2.moveToFirst();
										schedule_id = c2.getString(0);
									}
									// Without a schedule row, the tap does nothing.
									if (schedule_id != null) {
										// When on_last_record_of_patrols returns false, the user
										// goes to CompletePatrols. Otherwise complete_patrols
										// closes the job here, and Patrols is started with
										// CLEAR_TOP, which clears the activities above an existing
										// Patrols instance.
										if (!myClass.on_last_record_of_patrols(
												PatrolSchedule.this, jid,
												schedule_id)) {
											Intent i = new Intent(
													PatrolSchedule.this,
													CompletePatrols.class);
											i.putExtra("jid", jid);
											startActivity(i);
										} else {
											myClass.complete_patrols(
													PatrolSchedule.this, jid, "");
											startActivity(new Intent(
													PatrolSchedule.this,
													Patrols.class)
													.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										}
									}
								} finally {
									if (c2 != null)
										c2.close();
								}
					}
				});
			}
			
			// Starts the missed-reason screen with request code 555; a RESULT_OK answer makes
			// onActivityResult return to Patrols and finish this screen.
			imgMissed.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(PatrolSchedule.this.getApplicationContext(), PatrolMissedReason.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("jid", jid);
					startActivityForResult(i, 555);
				}
			});
			
		

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Select patrol data for list view
	@SuppressWarnings("deprecation")
	void setPatrolList() {
		// Re-queries all points of the job and rebuilds patrol_data and time_list. It runs from
		// onResume and after each recorded point, so the list matches the database each time.
		patrol_data.clear();
		SQLiteDatabase d = OpenHelper.getDataHelper(this);
		
		
		// Points are sorted by sort cast to an integer, so "10" follows "9" rather than "1". The
		// status CASE keeps NOT_COMPLETE, COMPLETE and MISSED and turns anything else into
		// NOT_STARTED; a NULL ManualStatusHandler fails every comparison and also falls to ELSE.
		// The letters B, P, S, A and N map to the labels getView dispatches on, and any other
		// letter becomes N/A.
		String qry = "SELECT jobs.date_due, Job_patrol_schedule_points.name,"+ 
				" Job_patrol_schedule_points.instruction, "+  
				" Job_patrol_schedule_points.require_unable, "+ 
				" Job_patrol_schedule_points.bfloor, "+
				" Job_patrol_schedule_points.building,"+ 
				" Job_patrol_schedule_points.location, "+
				" Job_patrol_schedule_points.time_allowed, "+ 
				" Job_patrol_schedule_points.point_id,"+
				" Job_patrol_schedule_points.schedule_id,"+
				" job_patrol_schedule_points.sort,"+
				" CASE WHEN (Job_patrol_schedule_points.ManualStatusHandler = '') THEN 'NOT_STARTED'"+
				" WHEN (Job_patrol_schedule_points.ManualStatusHandler = 'NOT_COMPLETE') THEN Job_patrol_schedule_points.ManualStatusHandler"+
				" WHEN (Job_patrol_schedule_points.ManualStatusHandler = 'COMPLETE') THEN Job_patrol_schedule_points.ManualStatusHandler"+
				" WHEN (Job_patrol_schedule_points.ManualStatusHandler = 'MISSED') THEN Job_patrol_schedule_points.ManualStatusHandler"+
				" ELSE  'NOT_STARTED' END As PatrolPointStatus , CASE WHEN (Job_patrol_schedule_points.require_type='B') THEN"+
				" 'Barcode' WHEN (Job_patrol_schedule_points.require_type='P') THEN 'Photo' WHEN (Job_patrol_schedule_points.require_type='S') THEN 'Signature' WHEN (Job_patrol_schedule_points.require_type='A') THEN 'Attachment' WHEN (Job_patrol_schedule_points.require_type='N') THEN 'NFC' ELSE"+
				" 'N/A' END As require_type"+
				" FROM Jobs join Job_patrol_schedules on Jobs.jid = Job_patrol_schedules.jid"+
				" join Job_patrol_schedule_points on Job_patrol_schedules.schedule_id = Job_patrol_schedule_points.schedule_id"+
				" where Jobs.jid = ? order by CAST(job_patrol_schedule_points.sort AS INT)";

		Cursor c = d.rawQuery(qry, new String[] { String.valueOf(jid) });
		try {
			// Only a non-empty result refills time_list and notifies the adapter.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				do {
					ArrayList<String> data = new ArrayList<String>();
					// 0) date_due 1) name 2) instruction 3) require_unable 4)
					// bfloor 5) building 6) location 7) time_allowed 8) p_id 9)
					// schedule_id 10)sort
					data.add(myClass.checkNull(c.getString(0)));
					data.add(myClass.checkNull(c.getString(1)));
					data.add(myClass.checkNull(c.getString(2)));
					data.add(myClass.checkNull(c.getString(3)));
					data.add(myClass.checkNull(c.getString(4)));
					data.add(myClass.checkNull(c.getString(5)));
					data.add(myClass.checkNull(c.getString(6)));
					data.add(myClass.checkNull(c.getString(7)));
					data.add(myClass.checkNull(c.getString(8)));
					data.add(myClass.checkNull(c.getString(9)));
					data.add(myClass.checkNull(c.getString(10)));
					data.add(myClass.checkNull(c.getString(11))); // 11) point status
					data.add(myClass.checkNull(c.getString(12))); // 12) point type
					patrol_data.add(data);

				} while (c.moveToNext());

				// Expected times are cumulative. Row 0 adds its own time_allowed to date_due, and
				// each later row adds the previous row's time_allowed to the running total. With
				// date_due at 14:00 and time_allowed of 10, 15 and 5, the totals are 10, 20 and 35
				// minutes, giving 14:10, 14:20 and 14:35.
				time_list = new ArrayList<String>();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat newSdf = new SimpleDateFormat("HH:mm");
				Date d1;	
				int extraTime = 0;
				

				// One Calendar is reused. setTime resets it to date_due on every row, so only
				// extraTime carries over between rows.
				Calendar calendar = Calendar.getInstance();

				for(int index = 0 ;index < patrol_data.size();index++)
				{
					try
					{
						// Parse date due as Date
						d1 = sdf.parse(myClass.checkNull(patrol_data.get(index).get(0)));

						// If date_due fails to parse or time_allowed is not numeric, the exception
						// comes before extraTime changes. That row shows 00:00, and later rows
						// continue from the unchanged total.
						if(index == 0)
							extraTime = extraTime + Integer.parseInt(patrol_data.get(0).get(7));
						else
							extraTime = extraTime + Integer.parseInt(patrol_data.get(index - 1).get(7));

						// Add number of minutes to Date Due and set into calender.
						calendar.setTime(d1);
						calendar.add(Calendar.MINUTE, extraTime);

						// Add to list array
						time_list.add(newSdf.format(calendar.getTime()));
					}
					catch(Exception e)
					{
						// Keeps time_list the same length as patrol_data, so getView's
						// time_list.get(position) stays in range.
						time_list.add("00:00");						
						e.printStackTrace();
					}
				}
				// Needed because the rows were added to the list the adapter already holds.
				Padaptor.notifyDataSetChanged();
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	// Row views of the patrol list
	static class ViewHolder {
		/**
		 * ViewHolder caches a row's views and is stored as the row's tag, so a recycled
		 * convertView skips the findViewById lookups.
		 */
		TextView name;
		TextView building;
		TextView instruction;
		TextView time_allocated;
		TextView location;
		TextView floor;
		TextView requirement;
		TextView time;
		ImageView imgvw;
	}

	// List view CustomAdaptor
	class PatrolListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count reads patrol_data directly, so every change to it must be followed by
			// notifyDataSetChanged.
			return patrol_data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position boxed as an Integer, not the row's data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			// A given convertView is reused; only when it is null is a row inflated and given a
			// new ViewHolder.
			View row = convertView;
			final ViewHolder holder;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.style_patrol_schedule, null);
				

				holder = new ViewHolder();
				holder.name = (TextView) row.findViewById(R.id.TextView05);
				holder.building = (TextView) row.findViewById(R.id.TextView04);
				holder.floor = (TextView) row.findViewById(R.id.TextView02);
				holder.location = (TextView) row.findViewById(R.id.textView1);
				holder.instruction = (TextView) row
						.findViewById(R.id.TextView01);
				holder.time_allocated = (TextView) row
						.findViewById(R.id.TextView06);
				holder.requirement = (TextView) row
						.findViewById(R.id.TextView07);
				holder.time = (TextView) row.findViewById(R.id.TextView03);

				holder.imgvw = (ImageView) row.findViewById(R.id.imageView1);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			try {
				// Texts are cleared first so that a recycled row shows blanks, not the previous
				// row's values, if a lookup below throws.
				holder.name.setText("");
				holder.building.setText("");
				holder.floor.setText("");
				holder.location.setText("");
				holder.instruction.setText("");
				holder.time_allocated.setText("");
				holder.requirement.setText("");
				holder.time.setText("");
				
				holder.name.setText("Name :" + patrol_data.get(position).get(1));
				holder.building.setText("Building :"
						+ patrol_data.get(position).get(5));
				holder.floor.setText("Floor :"
						+ patrol_data.get(position).get(4));
				holder.location.setText("Location :"
						+ patrol_data.get(position).get(6));
				holder.instruction.setText("Instruction :"
						+ patrol_data.get(position).get(2));
				holder.time_allocated.setText("Time Allocated :"
						+ patrol_data.get(position).get(7) + " mins");
				holder.requirement.setText("Requirement :"
						+ patrol_data.get(position).get(12));
				// time_list has one entry per patrol_data row, filled in the same setPatrolList
				// pass.
				holder.time.setText(time_list.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Point actions exist only once the patrol is in progress. For a Registered patrol
				// the icon is INVISIBLE, which keeps its space in the row.
				if (flag_inProgress)
				{

					try {
						holder.imgvw.setVisibility(View.VISIBLE);
						// The position is stored in the tag as a string; the listeners and
						// isLastRecord read it back with parseInt to find the tapped row.
						holder.imgvw.setTag("" + position);
						// The icon and its click follow the status in column 11. NOT_STARTED opens
						// the requirement screen, while NOT_COMPLETE, MISSED and COMPLETE run the
						// completion check through isLastRecord with id 0. NOT_COMPLETE shows the
						// unable icon unless the requirement is N/A, which shows the missed icon.
						if (patrol_data.get(position).get(11).toString()
								.equals("NOT_STARTED"))
						{
							holder.imgvw
							.setBackgroundResource(R.drawable.btn_complete);
							holder.imgvw
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									try {
										int passed_position = Integer.parseInt(v
												.getTag().toString());
										// Dispatches on the requirement label in column 12. The
										// NFC and Barcode screens receive location, allotted time
										// and expected time; Photo, Signature and Attachment
										// receive come_from "Patrol" and require_type instead.
										// Every screen gets schedule_id, point_id, sort and jid
										// and is started with MARK_POINT.
										if (patrol_data.get(passed_position)
												.get(12).equals("NFC")) {
											Intent i = new Intent(
													PatrolSchedule.this,
													NFCPatrol.class);
											i.putExtra("schedule_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(9));
											i.putExtra("point_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(8));
											i.putExtra("sort", ""
													+ patrol_data.get(
															passed_position)
															.get(10));

											i.putExtra("jid", jid);
											i.putExtra("location",
													patrol_data.get(
															passed_position).get(
															6));
											i.putExtra(
													"time_allocate",
													patrol_data.get(
															passed_position)
															.get(7)
															+ " mins");
											i.putExtra("time", time_list
													.get(passed_position));

											// Only the last row sends isLastRecord "Yes".
											// onActivityResult reads isLastRecord back from the
											// returned data, so a screen that passes it through
											// triggers the completion check.
											if (patrol_data.size() == passed_position + 1) {
												i
														.putExtra(
																"isLastRecord",
																"Yes");
												isLastTemp = "Yes";
											}
											startActivityForResult(
													i,
													MARK_POINT);
										} else if (patrol_data.get(
												passed_position).get(12)
												.equals("Barcode")) {
											Intent i = new Intent(
													PatrolSchedule.this,
													BarcodePatrol.class);
											i.putExtra("schedule_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(9));
											i.putExtra("point_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(8));
											i.putExtra("sort", ""
													+ patrol_data.get(
															passed_position)
															.get(10));

											i.putExtra("jid", jid);
											i.putExtra("location",
													patrol_data.get(
															passed_position).get(
															6));
											i.putExtra(
													"time_allocate",
													patrol_data.get(
															passed_position)
															.get(7)
															+ " mins");
											i.putExtra("time", time_list
													.get(passed_position));

											if (patrol_data.size() == passed_position + 1) {
												i
														.putExtra(
																"isLastRecord",
																"Yes");
												isLastTemp = "Yes";
											}
											startActivityForResult(
													i,
													MARK_POINT);
										} else if (patrol_data.get(
												passed_position).get(12)
												.equals("Photo")) {
											Intent i = new Intent(
													PatrolSchedule.this,
													Photo.class);
											i.putExtra("come_from", "Patrol");
											i.putExtra("schedule_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(9));
											i.putExtra("point_id",
													""
															+ patrol_data
																	.get(
																			passed_position)
																	.get(8));
											i.putExtra("sort", ""
													+ patrol_data.get(
															passed_position)
															.get(10));
											i.putExtra("require_type", ""
													+ patrol_data.get(
															passed_position)
															.get(12));
											i.putExtra("jid", jid);

											if (patrol_data.size() == passed_position + 1) {
												i
														.putExtra(
																"isLastRecord",
																"Yes");
												isLastTemp = "Yes";
											}
											startActivityForResult(
													i,
													MARK_POINT);
										} else if (patrol_data.get(
												passed_position).get(12)
												.equals("Signature")) {
											
											// Signature and Attachment need
											// WRITE_EXTERNAL_STORAGE. Without it the point screen
											// is not opened on this tap. The request is STORAGE_PERMISSION,
											// and the user must tap again after granting.
											if (ContextCompat
													.checkSelfPermission(
															PatrolSchedule.this,
															Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
												// request for permission
												ActivityCompat
														.requestPermissions(
																PatrolSchedule.this,
																new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																STORAGE_PERMISSION);
											} else {
												Intent i = new Intent(
														PatrolSchedule.this,
														Signature.class);
												i.putExtra("come_from",
														"Patrol");
												i.putExtra("schedule_id",
														""
																+ patrol_data
																		.get(
																				passed_position)
																		.get(9));
												i.putExtra("point_id",
														""
																+ patrol_data
																		.get(
																				passed_position)
																		.get(8));
												i.putExtra("sort", ""
														+ patrol_data.get(
																passed_position)
																.get(10));
												i.putExtra("require_type", ""
														+ patrol_data.get(
																passed_position)
																.get(12));
												i.putExtra("jid", jid);

												if (patrol_data.size() == passed_position + 1) {
													i
															.putExtra(
																	"isLastRecord",
																	"Yes");
													isLastTemp = "Yes";
												}
												startActivityForResult(
														i,
														MARK_POINT);
											}
										} else if (patrol_data.get(
												passed_position).get(12)
												.equals("Attachment")) {
											if (ContextCompat
													.checkSelfPermission(
															PatrolSchedule.this,
															Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
												// request for permission
												ActivityCompat
														.requestPermissions(
																PatrolSchedule.this,
																new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																STORAGE_PERMISSION);
											} else {
												Intent i = new Intent(
														PatrolSchedule.this,
														FileUpload.class);
												i.putExtra("come_from",
														"Patrol");
												i.putExtra("schedule_id",
														""
																+ patrol_data
																		.get(
																				passed_position)
																		.get(9));
												i.putExtra("point_id",
														""
																+ patrol_data
																		.get(
																				passed_position)
																		.get(8));
												i.putExtra("sort", ""
														+ patrol_data.get(
																passed_position)
																.get(10));
												i.putExtra("require_type", ""
														+ patrol_data.get(
																passed_position)
																.get(12));
												i.putExtra("jid", jid);

												if (patrol_data.size() == passed_position + 1) {
													i
															.putExtra(
																	"isLastRecord",
																	"Yes");
													isLastTemp = "Yes";
												}
												startActivityForResult(
														i,
														MARK_POINT);
											}
										} else if (patrol_data.get(
												passed_position).get(12)
												.equals("N/A")) {
											// N/A points have no screen of their own; a dialog
											// lets the user mark the point missed or completed
											// directly.
											showNAoption(
													passed_position,
													patrol_data.get(
															passed_position)
															.get(9),
													patrol_data.get(
															passed_position)
															.get(8),
													patrol_data.get(
															passed_position)
															.get(10));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						else if (patrol_data.get(position).get(11).toString()
								.equals("NOT_COMPLETE") && !patrol_data.get(position).get(12).equals("N/A")) 
						{
							holder.imgvw
							.setBackgroundResource(R.drawable.unable);
							holder.imgvw
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// id 0 means a user tap, so for an Ordered patrol a tap on any
									// row but the last shows "Wrong order".
									isLastRecord(v, 0);
								}
							});
						} else if (patrol_data.get(position).get(11).toString()
								.equals("NOT_COMPLETE") && patrol_data.get(position).get(12).equals("N/A")) 
						{
							holder.imgvw
							.setBackgroundResource(R.drawable.missed);
							holder.imgvw
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									isLastRecord(v, 0);
								}
							});
						}
						else if (patrol_data.get(position).get(11).toString()
								.equals("MISSED")) 
						{
							holder.imgvw
							.setBackgroundResource(R.drawable.missed);
							holder.imgvw
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									isLastRecord(v, 0);
								}
							});
						}						
						else
							if (patrol_data.get(position).get(11).toString()
									.equals("COMPLETE"))
							{
								holder.imgvw
								.setBackgroundResource(R.drawable.done);
								holder.imgvw
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
											isLastRecord(v, 0);
									}
								});
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					holder.imgvw.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return row;
		}
	}

	/**
	 * Decides whether the patrol can be finished. For an Ordered patrol, a null v means an
	 * automatic check using the schedule_id field, while a tapped view only acts when its row is
	 * the last one. Any other order counts the points still shown as NOT_STARTED and opens
	 * CompletePatrols when none remain. Only id 0 shows "Wrong order".
	 */
	void isLastRecord(View v, int id) {
		try {

			if (patrol_order.equalsIgnoreCase("Ordered")) {
				if (v == null) {
					// Same two outcomes as the complete button in setData, but using the
					// schedule_id field loaded by chkLastRecord instead of a fresh query.
					if (!myClass.on_last_record_of_patrols(PatrolSchedule.this,
							jid, "" + schedule_id)) {
						Intent i = new Intent(PatrolSchedule.this,
								CompletePatrols.class);
						i.putExtra("jid", jid);
						startActivity(i);
					} else {
						myClass.complete_patrols(PatrolSchedule.this, jid, "");
						startActivity(new Intent(PatrolSchedule.this,
								Patrols.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				} else {
					int passed_position = Integer.parseInt(v.getTag()
							.toString());
					// With 5 rows, only passed_position 4 passes this check; taps on earlier rows
					// do nothing beyond the toast.
					if (patrol_data.size() == passed_position + 1) {
						if (!myClass.on_last_record_of_patrols(
								PatrolSchedule.this, jid, ""
										+ patrol_data.get(passed_position)
												.get(9))) {
							Intent i = new Intent(PatrolSchedule.this,
									CompletePatrols.class);
							i.putExtra("jid", jid);
							startActivity(i);
						} else {
							myClass.complete_patrols(PatrolSchedule.this, jid,
									"");
							startActivity(new Intent(PatrolSchedule.this,
									Patrols.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					} else {
						if (id == 0)
							Toast.makeText(PatrolSchedule.this, "Wrong order",
									Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				// Handles every order value other than "Ordered" (compared without case), not just
				// "Unordered".
				SQLiteDatabase db = help.getDataHelper(getApplicationContext());
				// COUNT always yields exactly one row. Points are counted whenever the list query
				// would show them as NOT_STARTED, including empty or null statuses.
				Cursor c1 = db
						.rawQuery(
								"select COUNT(*) from job_patrol_schedule_points join job_patrol_schedules on job_patrol_schedule_points.schedule_id = job_patrol_schedules.schedule_id "
										+ "where job_patrol_schedule_points.schedule_id = ? and (ManualStatusHandler is null or ManualStatusHandler not in ('NOT_COMPLETE', 'COMPLETE', 'MISSED'))",
								new String[] { String.valueOf(schedule_id) });
				try {
					if (c1.getCount() > 0) {
						c1.moveToFirst();
						
						// COUNT is read as text, so "0" means no point of the schedule is left
						// unstarted. This branch opens CompletePatrols and does not call
						// complete_patrols.
						if(c1.getString(0).equals("0"))
						{
							Intent i = new Intent(PatrolSchedule.this,
									CompletePatrols.class);
							i.putExtra("jid", jid);
							startActivity(i);
						}
						else
						{
							if (id == 0)
								Toast.makeText(PatrolSchedule.this, "Wrong order",
										Toast.LENGTH_LONG).show();
						}
					}
				} finally {
					if (c1 != null)
						c1.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both dialog buttons write the point status through update_job_patrol_schedule_points and
	 * mark the last row with isLastRecord "Yes". They then rerun chkLastRecord, chkStatus, setData
	 * and setPatrolList, so the completion check, header, button and list all reflect the new
	 * status.
	 */
	private void showNAoption(final int passed_position,
			final String schedule_id, final String point_id, final String sort) {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				PatrolSchedule.this).create();
		alertDialog.setTitle("Patrol Point");
		alertDialog
				.setMessage("As this patrol has no requirement for a photo, signature or barcode."
						+ "Please select the correct option below.");
		alertDialog.setCancelable(true);

		// These are plain buttons placed in a vertical LinearLayout that becomes the dialog's
		// view, so each must dismiss the dialog itself.
		final Button point_missed = new Button(PatrolSchedule.this);
		point_missed.setText("Point Missed");
		point_missed.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				myClass.update_job_patrol_schedule_points(
						PatrolSchedule.this, null,"MISSED",
						schedule_id, point_id, sort);
				alertDialog.dismiss();
				// Setting isLastRecord makes chkLastRecord run its completion check even for an
				// Ordered patrol; for earlier rows the field keeps its previous value.
				if (patrol_data.size() == passed_position + 1) {
					isLastRecord = "Yes";
				}
				chkLastRecord();
				//Getting patrol status
				chkStatus();
				//Setting data like patrol name, time 
				setData();
				//Setting patrol's data with status to list view 
				setPatrolList();
			}
		});

		final Button point_completed = new Button(PatrolSchedule.this);
		point_completed.setText("Point Completed");
		point_completed.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				alertDialog.dismiss();
				// Unlike Point Missed, this passes "N" instead of null as the second value.
				myClass.update_job_patrol_schedule_points(
						PatrolSchedule.this, "N","COMPLETE",
						schedule_id, point_id, sort);
				if (patrol_data.size() == passed_position + 1) {
					isLastRecord = "Yes";
				}
				chkLastRecord();
				//Getting patrol status
				chkStatus();
				//Setting data like patrol name, time 
				setData();
				//Setting patrol's data with status to list view 
				setPatrolList();
			}
		});

		LinearLayout linearLayout = new LinearLayout(PatrolSchedule.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(point_missed);
		linearLayout.addView(point_completed);
		alertDialog.setView(linearLayout);

		// Cancel only closes the dialog; setCancelable(true) also lets the back key dismiss it
		// without any change.
		alertDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	// Asks before starting the patrol
	public Dialog myDialog() {
		// Confirming sets the job's stt to In Progress, stamps eng_on_site with the current
		// timestamp and sets IsSynced to 0.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle("Start Patrol?")
				.setMessage("Are you sure you want to start this patrol.")
				.setPositiveButton("Start Patrol",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								db = help.getDataHelper(PatrolSchedule.this);
								String current_ts = myClass
										.getCurrentTimeStamp();
								ContentValues cv = new ContentValues();
								cv.put("stt", "In Progress");
								cv.put("eng_on_site", current_ts);
								cv.put("IsSynced", 0);

								db.update("Jobs", cv, "jid=?",
										new String[] { jid });

								// Relaunching this screen with CLEAR_TOP and finishing the current
								// one runs onCreate again, so chkStatus reads the new status and
								// setData shows the complete button. Only jid and patrol_order are
								// passed, so isLastRecord starts as null.
								Intent i = new Intent(PatrolSchedule.this,
										PatrolSchedule.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("jid", jid);
								i.putExtra("patrol_order", patrol_order);
								startActivity(i);
								finish();
							}
						}).setNegativeButton("Cancel", null);
		return dialog.create();
	}

	
	protected void onResume() {
		super.onResume();
		// Re-reads the points whenever the screen returns to the foreground, including right after
		// onCreate, so statuses written by other screens appear even without a result.
		setPatrolList();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// A point screen must return RESULT_OK with an Intent carrying jid; a null data throws
			// here, the exception is printed and the refresh is skipped.
			if (requestCode == MARK_POINT) {
				if (resultCode == RESULT_OK) {
					patrol_order = "Ordered";
					jid = data.getStringExtra("jid");
					// Replaces the "Ordered" default just set with getPatrolOrder's value, the
					// counterpart of setPatrolOrder in onCreate.
					patrol_order = myClass.getPatrolOrder(this);
					// A returned isLastRecord makes chkLastRecord run the completion check; a null
					// one skips it unless the order is Unordered.
					isLastRecord = data.getStringExtra("isLastRecord");
					// Getting last record and schedule_id for order patrol
					chkLastRecord();
					//Getting patrol status
					chkStatus();
					//Setting data like patrol name, time 
					setData();
					//Setting patrol's data with status to list view 
					setPatrolList();
				}
			}
			else if (requestCode == 555)
			{
				// 555 is the missed-reason request from setData; on success the user leaves this
				// screen for Patrols.
				if (resultCode == RESULT_OK) {
					startActivity(new Intent(
							this, Patrols.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called after the try block, so it runs even when the handling above throws.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
