/*
 * Shows one patrol job chosen by the "jid" intent extra and lets the user start or complete it. A
 * worker thread reads the job row into an HTML summary and fills the fields, then messages a
 * handler on the UI thread. The handler builds the two-item action strip, the attachments table
 * and the call history table, then swaps the spinner for the content. The handler reads fields the
 * thread wrote, which works because the message is sent only after the thread has finished writing
 * them.
 */
package uk.co.torderex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PatrolsInfo extends MenuActivity
{
	LinearLayout scroll_view;
	/**
	 * Parallel arrays: index i pairs an image with a title, and i also becomes the item view's
	 * tag.
	 */
	Integer scroll_item_images[];
	String scroll_item_titles[];
	StringBuffer patrolInfoData;
	ScrollView scrollView_container;
	OpenHelper help;
	MyClass myClass;
	/**
	 * Written on the worker thread and read later by the handler and click listeners; empty string
	 * when the extra is absent.
	 */
	String jid;
	/**
	 * Taken from the job's stt column; stays null when no row matches, so the start item gets the
	 * normal listener and the complete item shows "Patrol not started.".
	 */
	String status;
	String description,location,asset_name,aid,job_type;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle("Patrol Info");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patrols_info);
		// Content stays hidden and the spinner shows until the handler has filled every view.
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.job_info_layout);
		layout.setVisibility(View.GONE);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1_jobInfo);
		progressBar.setVisibility(View.VISIBLE);
		
		myClass = new MyClass();
		scrollView_container =(ScrollView)findViewById(R.id.scrollView_jobInfo);
		scroll_view = (LinearLayout) findViewById(R.id.horizontalScrollLayout);		
		// Built on the UI thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler()
		{
		@Override
		public void handleMessage(Message msg) 
		{
		   super.handleMessage(msg);
		   
		   // Must run after the worker thread, since it reads status and both scroll arrays.
		   setScrollItems();
		   final TextView lbljobData = (TextView)findViewById(R.id.jobInfo_textview);
		   // Renders the tags built in patrolInfoData; shows nothing when no job row matched.
		   lbljobData.setText(Html.fromHtml(patrolInfoData.toString()));
		   setAttachments(jid);
		   setCallHistory(jid);
		   progressBar.setVisibility(View.GONE);
		   layout.setVisibility(View.VISIBLE);
		}
		};
		
		Thread myThread = new Thread(new Runnable() {
			public void run() {
				Intent i = getIntent();
				jid = checkNull(i.getStringExtra("jid"));
				// Index 0 is the start action and index 1 the complete action, as the click
				// handling expects.
				scroll_item_images = new Integer[] { R.drawable.play_btn,R.drawable.scroll_complete };
				scroll_item_titles = new String[] { "Start Patrol","Complete"};
				
				help = new OpenHelper();
				SQLiteDatabase db = OpenHelper.getDataHelper(PatrolsInfo.this);
				// Bind arguments may not be null, so a missing "jid" extra became an empty string
				// above, and it matches no row.
				Cursor cursor = db.rawQuery("SELECT jid,stt,priority,description,date_due,date_due_comp,eng_on_site,eng_complete FROM jobs Where jid = ?", new String[]{jid});
				// Starts empty so the handler's toString works even when no row is found.
				patrolInfoData = new StringBuffer("");
				try
				{
					// Only the first matching row is used.
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						patrolInfoData.append("<b>Job Number: </b>"+checkNull(cursor.getString(0))+"<br>");
						status = checkNull(cursor.getString(1));
						patrolInfoData.append("<b>Status: </b>"+status+"<br>");
						patrolInfoData.append("<b>Priority: </b>"+checkNull(cursor.getString(2))+"<br>");
						description = checkNull(cursor.getString(3));
						patrolInfoData.append("<br><b>Description:</b> "+description+"<br>");
						patrolInfoData.append("<br><b>Attend Due:</b> "+checkNull(cursor.getString(4))+"<br>");
						patrolInfoData.append("<b>Complete Due:</b> "+checkNull(cursor.getString(5))+"<br>");
						patrolInfoData.append("<b>Attended :</b> "+checkNull(cursor.getString(6))+"<br>");
						patrolInfoData.append("<b>Completed :</b> "+checkNull(cursor.getString(7)));								
					}
				}
				finally
				{
					if(cursor !=null) cursor.close();
				}
				
				// Sent last, after the cursor is closed, so every field is set before the handler
				// runs; the message's what value is ignored.
				handler.sendEmptyMessage(0);
			}
		});
		// Runs one step below normal priority.
		myThread.setPriority(Thread.NORM_PRIORITY - 1);
		myThread.start();
	}
	
	/**
	 * Maps null to "" so text never shows "null" and bind arguments are never null.
	 */
	String checkNull(String data)
	{
		if (data == null) return "";
		else return data;
	}
	
	/**
	 * With a null projection, column indexes follow the table's own column order: 2 is the date,
	 * then 7, 6, 3, 4 and 5 fill the other cells.
	 */
	void setCallHistory(String jid)
	{
		SQLiteDatabase db = OpenHelper.getDataHelper(this);
		// In SQL, rows whose helpdesk is NULL also fail the <> test and are left out.
		Cursor cursor = db.query("Job_Lines", null, "helpdesk<>? and jid=?", new String[]{"N/A",jid}, null, null,null);
		
		final TableLayout table = (TableLayout)findViewById(R.id.table_call);
		final Button plus_minus = (Button)findViewById(R.id.plus_call);
		TextView call_history_text = (TextView)findViewById(R.id.call_TextView18);
		
		// With no rows, the toggle is hidden and the heading says the history is unavailable.
		if(cursor.getCount() == 0)
		{
			plus_minus.setVisibility(View.GONE);
			call_history_text.setText("Call History - Not Available");
			cursor.close();
		}
		else
		{
			call_history_text.setText("Call History");
			plus_minus.setVisibility(View.VISIBLE);
			// Each tap flips the table's visibility and the +/- label.
			plus_minus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(table.getVisibility() == View.VISIBLE)
					{
						table.setVisibility(View.GONE);
						plus_minus.setText("+");
					}
					else
					{
						table.setVisibility(View.VISIBLE);
						plus_minus.setText("-");
						// Posted so the scroll runs after the newly shown table has been laid out,
						// reaching its real bottom.
						scrollView_container.post(new Runnable() {
					        public void run() {
					            scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
					        }
					    });
					}
				}
			});		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cursor.moveToFirst();
			// A do-while is fine here because the empty case was handled above.
			do
			{			
				TableRow tr = new TableRow(this);
				TextView t1 = new TextView(this);
				// Cell widths are copied from the header cells so columns line up.
				t1.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
				
				String outputTextDate = "";
				try {
					// Turns a "yyyy-MM-dd HH:mm:ss" value into "dd/MM/yy"; an empty or differently
					// shaped value throws ParseException and leaves the cell blank.
					Date d = sdf.parse(checkNull(cursor.getString(2)));
					DateFormat formatter = new SimpleDateFormat("dd/MM/yy");
					outputTextDate = formatter.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t1.setText(outputTextDate);
				t1.setTextColor(Color.BLACK);
				
				TextView t2 = new TextView(this);
				t2.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());
				t2.setText(checkNull(cursor.getString(7)));
				t2.setTextColor(Color.BLACK);
				
				TextView t3 = new TextView(this);
				t3.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
				t3.setText(checkNull(cursor.getString(6)));
				t3.setTextColor(Color.BLACK);
				
				TextView t4 = new TextView(this);
				t4.setLayoutParams(findViewById(R.id.tr_h_wd).getLayoutParams());
				t4.setText(checkNull(cursor.getString(3)));
				t4.setTextColor(Color.BLACK);
				
				TextView t5 = new TextView(this);
				t5.setLayoutParams(findViewById(R.id.tr_t_wd).getLayoutParams());
				t5.setText(checkNull(cursor.getString(4)));
				t5.setTextColor(Color.BLACK);
				
				TextView t6 = new TextView(this);
				t6.setLayoutParams(findViewById(R.id.tr_m_wd).getLayoutParams());
				t6.setText(checkNull(cursor.getString(5)));
				t6.setTextColor(Color.BLACK);
				
				tr.addView(t1);
				tr.addView(t2);
				tr.addView(t3);
				tr.addView(t4);
				tr.addView(t5);
				tr.addView(t6);
				table.addView(tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				
			}while(cursor.moveToNext());
			cursor.close();
		}
	}
	
	void setAttachments(String jid)
	{
		SQLiteDatabase db = OpenHelper.getDataHelper(this);
		// Attachments are linked to the job through as_id.
		Cursor cursor = db.query("Uploaded_files", new String[]{"created","orig_name"}, "as_id=?", new String[]{jid}, null, null,null);
		
		final TableLayout table = (TableLayout)findViewById(R.id.table_attachments);
		final Button plus_minus = (Button)findViewById(R.id.plus_attachments);
		TextView attachment_text = (TextView)findViewById(R.id.attach_TextView22);
		
		// Same empty-case handling as the call history.
		if(cursor.getCount() == 0)
		{			
			plus_minus.setVisibility(View.GONE);
			attachment_text.setText("Attachments - Not Available");
			cursor.close();
		}
		else
		{
			plus_minus.setVisibility(View.VISIBLE);
			attachment_text.setText("Attachments");
			plus_minus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(table.getVisibility() == View.VISIBLE)
					{
						table.setVisibility(View.GONE);
						plus_minus.setText("+");
					}
					else
					{
						table.setVisibility(View.VISIBLE);
						plus_minus.setText("-");
						scrollView_container.post(new Runnable() {
					        public void run() {
					            scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
					        }
					    });
					}
				}
			});
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cursor.moveToFirst();
			do
			{
				TableRow tr = new TableRow(this);
				TextView t1 = new TextView(this);
				t1.setLayoutParams(findViewById(R.id.tr_dt_attachment).getLayoutParams());
				
				String outputTextDate = "";
				try {
					// Same date reformatting as the call history; unparsable values give an empty
					// cell.
					Date d = sdf.parse(checkNull(cursor.getString(0)));
					DateFormat formatter = new SimpleDateFormat("dd/MM/yy");
					outputTextDate = formatter.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t1.setText(outputTextDate);
				t1.setTextColor(Color.BLACK);
				
				TextView t2 = new TextView(this);
				t2.setLayoutParams(findViewById(R.id.tr_fname_attachment).getLayoutParams());
				t2.setText(checkNull(cursor.getString(1)));
				t2.setTextColor(Color.BLACK);
				
				tr.addView(t1);
				tr.addView(t2);
				table.addView(tr, new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				
			}while(cursor.moveToNext());
			cursor.close();
		}
	}
	
	/**
	 * Adds one inflated view per entry in scroll_item_images and wires each click by index and job
	 * status.
	 */
	void setScrollItems() 
	{
		LayoutInflater infalt = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		new OpenHelper();
		SQLiteDatabase db=OpenHelper.getDataHelper(PatrolsInfo.this);
		// SQLite table names ignore case, so "Jobs" names the same table as "jobs". The count is
		// taken once here, so clicks use this snapshot rather than current data.
		Cursor cursor = db.query("Jobs",null,"stt=? and job_type=? and eng_complete=?",new String[]{"In Progress","Patrol",""}, null, null,null);
		final int inProgressCount = cursor.getCount();
		cursor.close();
		for (int i = 0; i < scroll_item_images.length; i++) 
		{
			View myView = infalt.inflate(R.layout.style_scroll_item, null);
			TextView t = (TextView) myView.findViewById(R.id.scroll_textView);
			t.setText(scroll_item_titles[i]);
			ImageView img = (ImageView) myView.findViewById(R.id.sroll_imageView);
			img.setImageResource(scroll_item_images[i]);
			// The tag holds the index as a string, which the click handler compares with "0".
			myView.setTag(""+i);
			scroll_view.addView(myView);
			// Start is blocked when this job is already in progress.
			if((i == 0 && "In Progress".equalsIgnoreCase(status)))
			{
				myView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(PatrolsInfo.this, "Patrol already started", Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				myView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(v.getTag().toString().equals("0"))//for starting job
						{
							// Starting is allowed only when no patrol job is in progress with an
							// empty eng_complete.
							if(inProgressCount == 0)
							{
								SQLiteDatabase db=OpenHelper.getDataHelper(PatrolsInfo.this);
								String current_ts = MyClass.getCurrentTimeStamp();
								ContentValues values = new ContentValues();
								values.put("stt","In Progress");
								values.put("eng_on_site",current_ts);
								values.put("IsSynced",0);
								// Marks the job in progress, records the on-site time and sets
								// IsSynced to 0.
								db.update("Jobs", values, "jid=?", new String[]{jid});
								
								Intent i = new Intent(PatrolsInfo.this,PatrolSchedule.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("jid", jid);
								// IFNULL gives '' when the job has no schedule rows, which yields
								// "Ordered"; MAX(unordered) equal to "Y" in any case yields
								// "Unordered".
								i.putExtra("patrol_order", "Y".equalsIgnoreCase(DatabaseUtils.stringForQuery(db,
										"SELECT IFNULL(MAX(unordered),'') FROM Job_patrol_schedules WHERE jid=?", new String[]{jid})) ? "Unordered" : "Ordered");
								startActivity(i);
								// Finished so Back does not return to the job's pre-start view.
								finish();
							}
							else
							{
								Toast.makeText(PatrolsInfo.this, "Another patrol already started", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Completing needs status "In Progress" as read when the screen
							// loaded, not as changed since.
							if("In Progress".equalsIgnoreCase(status))
							{
								String schedule_id = null;
								new OpenHelper();
								SQLiteDatabase db=OpenHelper.getDataHelper(PatrolsInfo.this);
								// Only the schedule_id of the first returned row is used.
								Cursor cursor = db.query("Job_patrol_schedules",new String[]{"schedule_id"},"jid=?", new String[]{jid}, null, null,null);
								try
								{
									if(cursor.getCount()>0)
									{
										cursor.moveToFirst();
										schedule_id = cursor.getString(0);
									}
									// When the job has no schedule rows, the tap does nothing.
									if(schedule_id != null)
									{
										// A false result opens the completion screen for this job.
										if(!myClass.on_last_record_of_patrols(PatrolsInfo.this, jid, schedule_id))//if not last record
										{
											Intent intent= new Intent(PatrolsInfo.this,CompletePatrols.class);
											intent.putExtra("jid", jid);
											startActivity(intent);
										}
										else
										{
											// Otherwise the patrol is completed here and the
											// patrol list is shown over the cleared stack.
											myClass.complete_patrols(PatrolsInfo.this, jid, "");
											startActivity(new Intent(PatrolsInfo.this,Patrols.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										}
									}
								}
								finally
								{
									if(cursor !=null)	cursor.close();
								}
							}
							else
							{
								Toast.makeText(PatrolsInfo.this, "Patrol not started.", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		}
	}
}
