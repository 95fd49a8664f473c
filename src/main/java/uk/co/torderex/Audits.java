/*
 * Lists open audits from the local SQLite table Audit_Open and lets the user narrow them by typed
 * description, customer, service and a start/continue choice. Each filter change rebuilds a query
 * in SearchCh, runs it through AuditsDOpenList on the UI thread and sets a fresh AuditListAdapter
 * over arrAuditOpenList. A pull on the list chains two refresh tasks and then
 * AsynkGetRefreshAudit, which resets the filters and reloads the list in the background. Tapping a
 * row opens AuditsLocations, after a guidance popup when the audit has instructions, and a
 * successful return reruns the search.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;
import com.torderex.common.PullDownLayoutForFilter;
import com.torderex.common.SharedPrefLayoutHeight;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import uk.co.torderex.Dao.AsynkGetRefreshedAuditLocationDetail;
import uk.co.torderex.Dao.AsynkGetRefreshedAuditOpenList;
import uk.co.torderex.Dao.AuditsDOpenList;
import uk.co.torderex.Dao.OnUpdateAuditListListener;
import uk.co.torderex.Dao.OnUpdateAuditLocationDetailListener;
import uk.co.torderex.Model.AuditsVOpen;

public class Audits extends MenuActivity {
	/**
	 * Both refer to this activity and are what the inner listeners and tasks pass on as Activity
	 * or Context.
	 */
	private Activity activity = this;
	private Context context = this;
	
	private PullToRefreshListView lvAudits;
	private Spinner spnrCustomer, spnrServiceProvider;
	private EditText etAuditName;
	/**
	 * "0" in strCid and strSid means All and adds no condition to the query; strAuditName holds
	 * the trimmed text typed into etAuditName.
	 */
	private String strAuditName, strCid, strSid; 
	/**
	 * Rows behind the list; SearchCh and AsynkGetRefreshAudit replace it before setting a new
	 * adapter, and AuditListAdapter reads this field on each call.
	 */
	private ArrayList<AuditsVOpen> arrAuditOpenList;
	private AuditListAdapter auditListAdapter;
	/**
	 * While true, the text watcher ignores edits; AsynkGetRefreshAudit sets it while clearing
	 * etAuditName so the clearing does not start a search, and resets it afterwards.
	 */
	private boolean isAuditName = false;
	/**
	 * Parallel to the spinner entries: index 0 holds "0" for All and index n holds the id of the
	 * nth entry, so a spinner position maps straight to an id.
	 */
	private ArrayList<String> arrCid, arrSid;
	private String last_updated;
	private LinearLayout layout_for_wrap;
	private Button pull_down_btn;
	
	private ImageView imgStartAudit, imgContinueAudit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Audits");
		setContentView(R.layout.audits);
		
		try {
			// Order matters: getIds must run before the steps that use its views, and strCid must
			// be "0" before onSearch, whose setServices call reads it to choose between all
			// services and one customer's services.
			isAuditName = false;
			strAuditName = "";
			strSid = "0";
			strCid = "0";
			
			getIds();
			pullDownView();
			setOnPullDownList();
			onSearch();
			getLastUpdateDate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is built here, so it is rebuilt from the database each time the activity
		// returns to the foreground.
		try {
			SearchCh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views the other methods use, so it has to run before them.
	 */
	private void getIds() {
		try {
			spnrCustomer = (Spinner) findViewById(R.id.etCustomer);
			spnrServiceProvider = (Spinner) findViewById(R.id.etServiceProvider);
			etAuditName = (EditText) findViewById(R.id.etAuditName);
			lvAudits = (PullToRefreshListView) findViewById(R.id.lvAudits);
			layout_for_wrap = (LinearLayout)findViewById(R.id.ll_wrap);
			pull_down_btn = (Button)findViewById(R.id.button_pull);
			
			imgStartAudit = (ImageView) findViewById(R.id.imgStartAudit);
			imgContinueAudit = (ImageView) findViewById(R.id.imgContinueAudit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pullDownView()
	{
		try
		{	
			// Height stored under the same key by the layout listener below; zero means no height
			// has been stored yet.
			final int layout_height = SharedPrefLayoutHeight.getHeight("audit_layout_height3", getApplicationContext());
			// With a stored height the filter panel starts collapsed to 0, and
			// PullDownLayoutForFilter is given that stored height.
			if(layout_height != 0)
				layout_for_wrap.getLayoutParams().height = 0;
		
			ViewTreeObserver vto = pull_down_btn.getViewTreeObserver(); 
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	            @Override 
	            public void onGlobalLayout() {
	            	// The listener removes itself first, so each pullDownView call handles one
	            	// layout pass; AsynkGetRefreshAudit calls pullDownView again, which collapses
	            	// the panel and registers a fresh listener.
	            	pull_down_btn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                pull_down_btn.setOnTouchListener(new PullDownLayoutForFilter(layout_for_wrap, pull_down_btn, layout_height, true));
	                // A zero height, as when the panel is collapsed, is not stored, so the saved
	                // value keeps the last non-zero height measured.
	                if(layout_for_wrap.getHeight() != 0)
	                	SharedPrefLayoutHeight.saveHeight(layout_for_wrap.getHeight(), "audit_layout_height3", getApplicationContext());
	            } 
	        });			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads last_updated from the first row of Audit_Open for the pull header's label; an empty
	 * table leaves the label unchanged, and the cursor is closed in finally even if reading the
	 * column throws.
	 */
	private void getLastUpdateDate() {
		try {
			String quary = "SELECT * FROM Audit_Open";
			SQLiteDatabase sqlLiteDatabase = OpenHelper.getDataHelper(context);
			Cursor cursor = sqlLiteDatabase.rawQuery(quary, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					last_updated = cursor.getString(cursor.getColumnIndex("last_updated"));
					lvAudits.getLoadingLayoutProxy().setLastUpdatedLabel("Last Updated " +last_updated);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setOnPullDownList() 
	{
		try {
			lvAudits.getLoadingLayoutProxy().setPullLabel("Pull down to update");
			lvAudits.getLoadingLayoutProxy().setRefreshingLabel("Updating...");
			lvAudits.getLoadingLayoutProxy().setReleaseLabel("Release to update");			
			
			// A pull runs three steps in a row: the open-audit list task, then on success
			// getLocationQuestions, whose callback starts AsynkGetRefreshAudit to reload the
			// screen.
			lvAudits.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					
					// Runs before the download, so the label shows the previous timestamp while
					// updating; AsynkGetRefreshAudit reads it again once the list is reloaded.
					getLastUpdateDate();
					
					new AsynkGetRefreshedAuditOpenList(activity, context, 100, new OnUpdateAuditListListener() {
						
						@Override
						public void onUpdateAuditList(boolean isSuccess ) {
							
							if(isSuccess){	
								getLocationQuestions();
							} else {
								// On failure the chain stops here: the header is closed and the
								// list keeps its current rows.
								lvAudits.getLoadingLayoutProxy().setLastUpdatedLabel("Fail to update");
								lvAudits.onRefreshComplete();
								Toast.makeText(context, "Fail to update...", Toast.LENGTH_SHORT).show();
							}

						}
					} ).execute();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getLocationQuestions() {
		try {
			
			// The callback goes on whatever isSuccess is; the result is only logged, so the list
			// reload follows both success and failure of this step.
			new AsynkGetRefreshedAuditLocationDetail(context, "", new OnUpdateAuditLocationDetailListener() {
				
				@Override
				public void onUpdateAuditLocationDetail(boolean isSuccess) {
					
					Log.e("GetAuditLocationDetail", isSuccess + " >>");
					
					lvAudits.onRefreshComplete();
					//refresh list Audits 
					new AsynkGetRefreshAudit().execute();
				}
			} ).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class AsynkGetRefreshAudit extends AsyncTask<String, String, String> {
		// Read in the background and shown in onPostExecute, so the list on screen never sees
		// its data change under it.
		private ArrayList<AuditsVOpen> refreshed = new ArrayList<AuditsVOpen>();

		@Override
		protected void onPreExecute() {
			// Resets the filters to their defaults: empty name, All customer and service, both
			// checkboxes unchecked with tag "0". The adapter is removed so old rows are not shown
			// while the background read runs.
			try 
			{
				pullDownView();
				lvAudits.setAdapter(null);
				// Set before setText("") so the text watcher skips the search that clearing the
				// field would start.
				isAuditName = true;
				etAuditName.setText("");
				spnrCustomer.setSelection(0);
				spnrServiceProvider.setSelection(0);
				strAuditName = "";
				strCid = strSid = "0";
				imgContinueAudit.setImageResource(R.drawable.checkbox);
				imgContinueAudit.setTag("0");
				imgStartAudit.setImageResource(R.drawable.checkbox);
				imgStartAudit.setTag("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				StringBuffer stringBufferQuary = new StringBuffer();
				
				// Runs after onPreExecute has reset the filters, so strAuditName is "" and the
				// condition becomes LIKE '%%', while cid and sid are "0", so neither AND clause is
				// added.
				stringBufferQuary.append("SELECT * FROM Audit_Open where description LIKE '%"+strAuditName.trim()+"%'");
				
				if(!strCid.trim().equals("0"))
					stringBufferQuary.append(" AND cid='"+strCid.trim()+"'");
				
				if(!strSid.trim().equals("0"))
					stringBufferQuary.append(" AND sid='"+strSid.trim()+"'");				
				
				String quary = stringBufferQuary.toString().trim();
				
				AuditsDOpenList auditsDOpenList = new AuditsDOpenList();
				// Passes false for both start and continue flags, matching the checkboxes
				// onPreExecute left unchecked.
				refreshed = auditsDOpenList.getAuditOpenList(context, quary, false,false);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try 
			{
				// Re-enables the text watcher now that the reset is done.
				isAuditName = false;
				// The list is swapped in here, on the UI thread, just before the new adapter that
				// reads it is set.
				arrAuditOpenList = refreshed;
				auditListAdapter = new AuditListAdapter();
				auditListAdapter.notifyDataSetChanged();
				lvAudits.setAdapter(auditListAdapter);
				lvAudits.onRefreshComplete();
				getLastUpdateDate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles the Start checkbox; checking it clears Continue, so at most one of the two is
	 * checked. The state lives in the view tag as "0" or "1", which SearchCh parses.
	 */
	public void onStartAudit(View v) {
		try {
			int id = Integer.parseInt(imgStartAudit.getTag().toString());
			
			if(id == 0)
			{
				imgContinueAudit.setImageResource(R.drawable.checkbox);
				imgContinueAudit.setTag("0");
				imgStartAudit.setImageResource(R.drawable.checkbox_checked);
				imgStartAudit.setTag("1");
			}
			else
			{
				imgStartAudit.setImageResource(R.drawable.checkbox);
				imgStartAudit.setTag("0");
			}
			
			SearchCh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same toggle for Continue; checking it clears Start before the search reruns.
	 */
	public void onContinueAudit(View v) {
		try {
			int id = Integer.parseInt(imgContinueAudit.getTag().toString());
			
			if(id == 0)
			{
				imgStartAudit.setImageResource(R.drawable.checkbox);
				imgStartAudit.setTag("0");
				imgContinueAudit.setImageResource(R.drawable.checkbox_checked);
				imgContinueAudit.setTag("1");
			}
			else
			{
				imgContinueAudit.setImageResource(R.drawable.checkbox);
				imgContinueAudit.setTag("0");
			}
			
			SearchCh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onSearch() {
		try {
			
			// Each edit searches at once on the UI thread with the trimmed text, unless
			// isAuditName is set.
			etAuditName.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					
					if(!isAuditName) {
						strAuditName = etAuditName.getText().toString().trim();
						SearchCh();
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Entry 0 is "All" with id "0", followed by the customers in query order; cursor
			// columns 0 and 1 are cid and customer.
			arrCid = new ArrayList<String>();
			ArrayList<String> arrCustomer = new ArrayList<String>();
			arrCid.add("0");
			arrCustomer.add("All");
			
			String quary = "SELECT cid, customer from Customers";
			SQLiteDatabase sqlLiteDatabase = OpenHelper.getDataHelper(context);
			Cursor cursor = sqlLiteDatabase.rawQuery(quary, null);

			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						arrCid.add(cursor.getString(0));
						arrCustomer.add(cursor.getString(1));
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrCustomer);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrCustomer.setAdapter(adapter);
			
			spnrCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
					// arg2 is the spinner position, so arrCid.get(arg2) is the matching cid;
					// position 0 gives "0" and drops the customer filter.
					strCid = arrCid.get(arg2);
					// The service list is rebuilt for the new customer, which resets strSid to "0"
					// before the search runs.
					setServices();
					SearchCh();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try above, so the service spinner is filled even if loading customers
		// threw; strCid is still "0" here, so all services are listed.
		setServices();
	}
	
	/**
	 * Rebuilds the service spinner for the current strCid and resets the service filter to All.
	 */
	private void setServices() {
		try {
			strSid = "0";
			arrSid = new ArrayList<String>();
			ArrayList<String> arrService = new ArrayList<String>();
			arrSid.add("0");
			arrService.add("All");
			
			String quary = "";
			
			// With All customers every service is listed by name; otherwise only services joined
			// to that customer in Cust_services, so strCid "7" adds where C.cid=7.
			if(strCid.trim().equals("0"))
				quary = "SELECT sid, name from Service order by name";
			else
				quary = "SELECT S.sid, S.name from Service S left join Cust_services C on S.sid = C.sid where C.cid="+strCid+" order by S.name";
			
			SQLiteDatabase sqlLiteDatabase = OpenHelper.getDataHelper(context);
			Cursor cursor = sqlLiteDatabase.rawQuery(quary, null);

			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						arrSid.add(cursor.getString(0));
						arrService.add(cursor.getString(1));
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrService);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrServiceProvider.setAdapter(adapter);
			
			spnrServiceProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
					// The position maps through arrSid, position 0 being "0" for All.
					strSid = arrSid.get(arg2);
					SearchCh();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the filter query, reads the rows on the UI thread and replaces the adapter. Example:
	 * name "Bob's", customer "12", service All gives SELECT * FROM Audit_Open where description
	 * LIKE '%Bob''s%' AND cid='12'.
	 */
	private void SearchCh() {
		try {
			
			StringBuffer stringBufferQuary = new StringBuffer();
			
			// quotes in the typed name are doubled so they stay inside the SQL literal
			stringBufferQuary.append("SELECT * FROM Audit_Open where description LIKE '%"+strAuditName.trim().replace("'", "''")+"%'");
			
			if(!strCid.trim().equals("0"))
				stringBufferQuary.append(" AND cid='"+strCid.trim()+"'");
			
			if(!strSid.trim().equals("0"))
				stringBufferQuary.append(" AND sid='"+strSid.trim()+"'");
			
			// Each flag is true only when its own checkbox is checked and the other is not; with
			// both unchecked, both stay false.
			boolean isStartAudit = false, isContinueAudit = false;
			
			int idStartAudit = Integer.parseInt(imgStartAudit.getTag().toString());
			int idContinueAudit = Integer.parseInt(imgContinueAudit.getTag().toString());
			
			if(idStartAudit == 1 && idContinueAudit == 0)
				isStartAudit = true;
			if(idContinueAudit == 1 && idStartAudit == 0)
				isContinueAudit = true;
			
			String quary = stringBufferQuary.toString().trim();
			arrAuditOpenList = new ArrayList<AuditsVOpen>();
			AuditsDOpenList auditsDOpenList = new AuditsDOpenList();
			arrAuditOpenList = auditsDOpenList.getAuditOpenList(context, quary, isStartAudit, isContinueAudit);
			
			// A new adapter is set rather than notifying the old one, so the ListView rebinds its
			// rows from the new list.
			auditListAdapter = new AuditListAdapter();
			lvAudits.setAdapter(auditListAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds no list of its own; whatever arrAuditOpenList points to when a method runs is what
	 * getCount and getView read.
	 */
	class AuditListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrAuditOpenList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View myView = convertView;
			ViewHolder holder;
			
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder only when
			// convertView is null.
			if (myView == null) 
			{
				myView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.style_audits_list, null);
				holder = new ViewHolder();
				holder.txtAuditName = (TextView) myView.findViewById(R.id.txtAuditName);
				holder.txtCustomer = (TextView) myView.findViewById(R.id.txtCustomer);
				holder.txtService = (TextView) myView.findViewById(R.id.txtService);
				holder.txtCreated = (TextView) myView.findViewById(R.id.txtCreated);
				holder.txtComplete = (TextView) myView.findViewById(R.id.txtComplete);
				holder.audit_next = (RelativeLayout) myView.findViewById(R.id.audit_next);
				myView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) myView.getTag();
			}
			// The position goes on the clickable area so the shared click listener can find the
			// row's audit.
			holder.audit_next.setTag(position);
			
			// Cleared first so a recycled row does not keep another audit's text if a getter below
			// throws.
			holder.txtAuditName.setText("");
			holder.txtCustomer.setText("");
			holder.txtService.setText("");
			holder.txtCreated.setText("");
			holder.txtComplete.setText("");
			
			try 
			{
				holder.txtAuditName.setText("("+arrAuditOpenList.get(position).getId().trim()+") " + chkNull(arrAuditOpenList.get(position).getDescription().trim())	);
				holder.txtCustomer.setText("Customer : "+ chkNull(arrAuditOpenList.get(position).getCustomer_name().trim()));
				holder.txtService.setText("Service : "	+ chkNull(arrAuditOpenList.get(position).getService_name().trim())	);
				holder.txtCreated.setText("Created : "+  MyClass.dateForAuditList(arrAuditOpenList.get(position).getDate_created().trim()));
				// Two counting queries run for each row every time it is bound.
				holder.txtComplete.setText(getTotalCompleteScore(arrAuditOpenList.get(position).getId().trim()) +"%\ncomplete");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.audit_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					int pos = Integer.parseInt( v.getTag().toString().trim() );
					
					// Audits without instructions open AuditsLocations directly with empty
					// instruction and description extras; the others show the guidance popup
					// first.
					if (arrAuditOpenList.get(pos).getInstructions().trim().equals("")) {
						
						Intent intent = new Intent(getBaseContext(), AuditsLocations.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("auditId", arrAuditOpenList.get(pos).getId());
						intent.putExtra("auditInstructions", "");
						intent.putExtra("auditDescr", "");
						// Request code 999 is what onActivityResult checks before rerunning the
						// search.
						startActivityForResult(intent, 999);
					} else {
						guidancePopUp(pos);
					}
				}
			});
			
			return myView;
		}
	}
	
	static class ViewHolder {
		TextView txtAuditName, txtCustomer, txtService, txtCreated, txtComplete;
		RelativeLayout audit_next;
	}

	/**
	 * Percentage of the audit's location questions whose scored_by is not '0'. Integer arithmetic
	 * truncates: 3 completed of 8 gives 300 / 8 = 37. If either query throws, the result is 0.
	 */
	private int getTotalCompleteScore(String auditId) 
	{
		int totalScore = 0;
		
		try {
			int totalQue = 0, completeQue = 0;
			
			SQLiteDatabase sqlLiteDatabase = OpenHelper.getDataHelper(context);
			Cursor cursor = sqlLiteDatabase.rawQuery("SELECT COUNT(*) as totalQue FROM Audit_Location_Question where audit_id = '"+auditId+"'", null);
			try {
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					totalQue = Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalQue")));
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			
			cursor = sqlLiteDatabase.rawQuery("SELECT COUNT(*) as completeQue FROM Audit_Location_Question where audit_id = '"+auditId+"' and scored_by != '0'", null);
			try {
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					completeQue = Integer.parseInt(cursor.getString(cursor.getColumnIndex("completeQue")));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			try 
			{
				totalScore = (completeQue * 100) / totalQue;
			} catch( ArithmeticException e ) {  
				// audit without questions stays at 0%
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalScore;
	}

	/**
	 * Returns "" when the trimmed text is the word "null", and also when input is null, because
	 * trim then throws and the catch keeps output at "". Otherwise the input comes back as given,
	 * untrimmed.
	 */
	private String chkNull(String input) {
		String output = "";
		try {
			if (input.trim().equals("null") || input.trim().equals(null))
				output = "";
			else
				output = input;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from request 999 reruns the search, which also recomputes the completion
		// percentages shown on each row.
		if (requestCode == 999 && resultCode == RESULT_OK)
		{
			try {
				SearchCh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the audit's id, description and instructions in a full-screen focusable popup; Done
	 * dismisses it and opens AuditsLocations with the instructions and description as extras,
	 * under request code 999.
	 */
	private void guidancePopUp(final int pos) {
		try{
			RelativeLayout viewGroup = (RelativeLayout) activity.findViewById(R.id.popup);
			LayoutInflater layoutInflater	= (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(R.layout.popup_window, viewGroup);
			final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, true); 
			popup.setFocusable(true);
			popup.showAtLocation(popupView, Gravity.CENTER, 0, 0); 
			
			TextView txtQues = (TextView) popupView.findViewById(R.id.txtQues);
			TextView txtNotes = (TextView) popupView.findViewById(R.id.txtNotes);
			
			Button btnDone = (Button) popupView.findViewById(R.id.btnDone);
			
			LinearLayout llInsAttachmentFile = (LinearLayout) popupView.findViewById(R.id.llInsAttachmentFile);
			
			txtQues.setText("(" +arrAuditOpenList.get(pos).getId().trim() +") " + chkNull(arrAuditOpenList.get(pos).getDescription().trim()));
			txtNotes.setText(arrAuditOpenList.get(pos).getInstructions().trim());
			
			// The attachment area of the shared popup layout is hidden for audit guidance.
			llInsAttachmentFile.setVisibility(View.GONE);
			
			btnDone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popup.dismiss();
					try{
						Intent intent = new Intent(getBaseContext(), AuditsLocations.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("auditId", arrAuditOpenList.get(pos).getId());
						intent.putExtra("auditInstructions", arrAuditOpenList.get(pos).getInstructions().trim());
						intent.putExtra("auditDescr", arrAuditOpenList.get(pos).getDescription().trim());
						startActivityForResult(intent, 999);
						
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
