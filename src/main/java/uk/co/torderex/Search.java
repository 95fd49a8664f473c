/*
 * Search screen that finds jobs or assets in the local SQLite database. The user types fragments
 * of an id and a description and can pick a customer. Every keystroke and every spinner change
 * calls setAssetsList, which rebuilds search_data from a fresh query and attaches a new
 * SearchListAdapter that draws its rows and opens the matching detail screen on a button click.
 * The customer list in cid is loaded once in onCreate and shared by the query builder, so spinner
 * positions are offset by one for the "None Selected" entry. In Assets mode a barcode scan can
 * also find an asset by its barcode and open it directly.
 */
package uk.co.torderex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

/**
 * Listens to both spinners itself, so changing either one triggers the same refresh.
 */
public class Search extends MenuActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Rows for the list. A job row holds 4 strings (column 0, column 7, column 6, job_type) and an
	 * asset row holds 3 (column 0, column 8, column 4). The adapter reads entries 0 to 2, and the
	 * click handler reads entry 3 for jobs.
	 */
	private ArrayList<ArrayList<String>> search_data;
	// custom listAdapter
	private SearchListAdapter searchListAdapter;

	private ListView assets_list; // List Holder of asset

	/**
	 * One [cid, customer name] pair per customer, sorted by name, so cid index i matches spinner
	 * position i + 1.
	 */
	private ArrayList<ArrayList<String>> cid;
	private String[] customer; // for showing customer name the spinner
	private Spinner customer_filter_spinner;
	private Spinner find_filter_spinner;
	private MyClass myClass;
	private ProgressDialog progressDialog;

	/**
	 * Trimmed text of the two search boxes. Both start empty, so the first search builds the
	 * pattern "%%" for each of them.
	 */
	private String number ;
	private String description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setTitle("Search");
	
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.search);
				
		// Set before any listener can fire, because setAssetsList concatenates them into the LIKE
		// arguments as soon as a spinner reports its first selection.
		number="";
		description ="";

		myClass = new MyClass();
		OpenHelper dataHelper;
		assets_list = (ListView) findViewById(R.id.patrols_listView1);
		
		EditText number_et = (EditText) findViewById(R.id.search_et1);
		
		number_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit reruns the full query, with no debounce.
				number=number_et.getText().toString().trim();//Global Variable
			    setAssetsList();
			}
		});
		
		EditText description_et = (EditText) findViewById(R.id.search_et2);
		
		description_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				description=description_et.getText().toString().trim();//Global Variable
			    setAssetsList();
			}
		});

		// customer
		dataHelper = new OpenHelper();
		SQLiteDatabase db1 = OpenHelper.getDataHelper(this);

		// quary to get customer id and name for setting up spinner
		String customerQuary = "Select cid as cid, customer as customer from Customers order by customer ASC";
		Cursor cursor1 = db1.rawQuery(customerQuary, null);
		
		cid = new ArrayList<ArrayList<String>>();
		try
		{
			// If there are no customers, cid stays empty and setAssetsList skips querying
			// entirely, so the list stays blank.
			if(cursor1.getCount() > 0)
			{
				cursor1.moveToFirst();
				do {
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor1.getString(0)));
					data.add(myClass.checkNull(cursor1.getString(1)));
					cid.add(data);			
				} while(cursor1.moveToNext());		
			}
		}
		finally
		{
		    if (cursor1 != null) {
		        cursor1.close();
		    }
		}
		
		// create an array to store customer name
		customer = new String[cid.size() + 1];
		customer[0] = "None Selected";
		for (int i = 0; i < cid.size(); i++) {
			// Example: the customer at cid index 0 is shown at spinner position 1, which
			// setAssetsList maps back by subtracting one.
			customer[i + 1] = cid.get(i).get(1).trim();
		}

		customer_filter_spinner = (Spinner) findViewById(R.id.spinner1);
		// Application of the Array to the Spinner
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, customer);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customer_filter_spinner.setAdapter(spinnerArrayAdapter);

		// spinner customer
		customer_filter_spinner.setOnItemSelectedListener(this);

		// for find
		String[] find_array = { "Jobs", "Assets" };
		find_filter_spinner = (Spinner) findViewById(R.id.Spinner03);

		// Application of the Array to the Spinner
		ArrayAdapter<String> spinnerArrayAdapter_find = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, find_array);
		spinnerArrayAdapter_find
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		find_filter_spinner.setAdapter(spinnerArrayAdapter_find);

		// spinner find
		find_filter_spinner.setOnItemSelectedListener(this);

    	final MyDialog myDialog = new MyDialog();
  
        // On a message whose what is 1, shows the dialog built by MyDialog. On any message,
        // dismisses progressDialog if one exists.
        new Handler()
        {
           public void handleMessage(Message msg)
           {
              super.handleMessage(msg);
              if(msg.what==1)
              {
            	  myDialog.activity = Search.this;
            	  myDialog.context = Search.this;
				  myDialog.title = "TordeRex";
				  Dialog dialog = myDialog.onCreateDialog(0);
                  dialog.show();
              }
    		  if (progressDialog != null) {
    			  progressDialog.dismiss();
              }
           }
       };
	}

	/**
	 * Rebuilds search_data from a query chosen by the Find spinner and the customer spinner, with
	 * number and description bound as the two LIKE arguments. A new adapter is attached only when
	 * at least one row comes back.
	 */
	void setAssetsList() {

    	// Detached first, so a search with no matches shows an empty list instead of the previous
    	// results.
    	assets_list.setAdapter(null);
    	
        // create new
        search_data = new ArrayList<ArrayList<String>>();
                
        if(cid.size()!=0)
        {
    		int find_position = find_filter_spinner.getSelectedItemPosition();

    		OpenHelper dataHelper = new OpenHelper();
    		SQLiteDatabase db = OpenHelper.getDataHelper(this);
    		
    		String query = "";
    		// Jobs mode. The patrol setting is read on every call, so a change in the modules
    		// table takes effect on the next keystroke.
    		if(find_position==0)
    		{
    			String patrolFilter="";
    			// Patrol jobs are hidden only when the Patrols module value is "N", in any case. A
    			// missing row or a failing query leaves patrolFilter empty, so patrol jobs still
    			// show.
    			Cursor cursor = db.rawQuery("SELECT val as Patrols FROM modules where ky = 'Patrols'", null);
    			try {
    				String patrolsModule="";
    				if(cursor.getCount()>0)
    				{
    					cursor.moveToFirst();
    					patrolsModule=cursor.getString(cursor.getColumnIndex("Patrols"));
    				}
    				if(patrolsModule.trim().equalsIgnoreCase("N"))
    				{
    					patrolFilter=" AND job_type!='Patrol'";
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				if (cursor != null) {
						cursor.close();
					}
    			}
    			
    			// Position 0 applies no customer filter. Any other position indexes cid after
    			// subtracting one, so position 3 filters on cid.get(2).
    			if (customer_filter_spinner.getSelectedItemPosition() == 0) 
                    query = "Select * from Jobs Where (Jobs.jid LIKE ? AND jobs.description LIKE ?)"+patrolFilter;
                else if (customer_filter_spinner.getSelectedItemPosition() > 0) 
                {
                  int index = customer_filter_spinner.getSelectedItemPosition();
                  --index;
                  // The customer id is concatenated into the SQL text, while the two placeholders
                  // stay for number and description.
                  query = "Select * from Jobs Where Jobs.cid =" + cid.get(index).get(0)+" AND (Jobs.jid LIKE ? AND jobs.description LIKE ?)"+patrolFilter;
                }
    			// The scan button is hidden in Jobs mode and shown in Assets mode, since scanning
    			// only looks up assets.
    			findViewById(R.id.btnScanBarcode).setVisibility(View.GONE);
    		}
    		else
    		{    			
    			if (customer_filter_spinner.getSelectedItemPosition() == 0) {
	              query = "Select * from Assets Where ( Assets.aid LIKE ? AND Assets.descr LIKE ?)";
	            } else if (customer_filter_spinner.getSelectedItemPosition() > 0) {
	              int index = customer_filter_spinner.getSelectedItemPosition();
	              --index;
	              query = "Select * from Assets Where Assets.cid ="
	                + cid.get(index).get(0) + " AND ( Assets.aid LIKE ? AND Assets.descr LIKE ?)";
	            }
    			findViewById(R.id.btnScanBarcode).setVisibility(View.VISIBLE);
    		}
    		// number and description are bound as LIKE patterns
    		String[] selectionArgs = { "%" + number + "%", "%" + description + "%" };
    		// With number "12" and an empty description, the arguments are "%12%" and "%%".
    		Cursor cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null) {
    			try {
    				if ((cursor.getCount() > 0)) {
    				  cursor.moveToFirst();
    		
    				  do {
    					ArrayList<String> data = new ArrayList<String>();
    				    // Columns are read by position from select *, so these indexes depend on
    				    // the column order of the Assets and Jobs tables.
    				    if (find_position == 1) {
    				    	data.add(myClass.checkNull(cursor.getString(0)));
    				    	data.add(myClass.checkNull(cursor.getString(8)));
    				    	data.add(myClass.checkNull(cursor.getString(4)));
    				    } else {
    				    	data.add(myClass.checkNull(cursor.getString(0)));
    				    	data.add(myClass.checkNull(cursor.getString(7)));
    				    	data.add(myClass.checkNull(cursor.getString(6)));
    				    	// job_type is read by name and stored at index 3, where the click
    				    	// handler uses it to choose the patrol screen.
    				    	data.add(myClass.checkNull(cursor.getString(cursor.getColumnIndex("job_type"))));
    				    }
    				    search_data.add(data);
    				  } while (cursor.moveToNext());
    		
    				  // Update
    				  searchListAdapter = new SearchListAdapter();
    				  assets_list.setAdapter(searchListAdapter);
    				}
    			} finally
    			{
    			    if (cursor != null) {
    			        cursor.close();
    			    }
    			  }
            }
            if (cursor != null) {
        	    cursor.close();
        	}
    	}
	}

	protected void onResume() {
		super.onResume();
	}

	// SpinnerState
	@Override
	  public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Runs for either spinner; arg0 is not checked because both need the same refresh.
		setAssetsList();
	  }

	  @Override
	  public void onNothingSelected(AdapterView<?> arg0) {
	    // Do nothing
	  }

// ********************************************************************************************************************************
	
    public void scanBarcodeCall(View view) {
        Log.e("click", "...");
        // Request code 0 must match the code checked in onActivityResult.
        MyClass.startBarcodeScanner(this, 0);
    }

    //Barcode Intent Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a successful result for request 0 is handled; a cancelled scan does nothing.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Handle successful scan

                if(contents == null)
                {
                	Toast.makeText(this, "Asset info not found",Toast.LENGTH_LONG).show();
                }
                else
                {
                    // opening connection for db
                    try {
						SQLiteDatabase db = OpenHelper.getDataHelper(this);
						// The scanned text is bound as the barcode parameter. If several assets
						// share that barcode, only the first row returned is used.
						Cursor cursor = db.query("Assets",
							null,
						    "barcode = ?",
						    new String[]{contents},
						    null, null, null);
						try{
							if(cursor.getCount() > 0)
							{
								cursor.moveToFirst();
								String aid = cursor.getString(cursor.getColumnIndex("aid"));
								Intent i = new Intent(this,AssetsInfo.class);
								i.putExtra("aid", aid);
								startActivity(i);
							}
							else
							{
								Toast.makeText(this, "Asset info not found",Toast.LENGTH_LONG).show();
							}
						}
						finally
						  {
							if (cursor != null) {
				    			cursor.close();
				    		}
						  }
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        }
    }
	  
// ********************************************************************************************************************************
	
	  // Custom BaseAdapter style_search_list
	  static class ViewHolder {
		    TextView assets_id_desc;
		    Button button_for_click;
	  }

	  /**
	   * Reads the outer search_data field on every call, so it always shows the list that
	   * setAssetsList built last.
	   */
	  class SearchListAdapter extends BaseAdapter {

	    @Override
	    public int getCount() {
	      return search_data.size();
	    }

	    @Override
	    public Object getItem(int position) {
	      // Returns the position itself, not the row data.
	      return position;
	    }

	    @Override
	    public long getItemId(int position) {
	      return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup prarent) {
	      View myView = convertView;
	      ViewHolder holder = null;
	      // Inflates only when there is no recycled view to reuse.
	      if (myView == null) {

	        LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        myView = myInflater.inflate(R.layout.style_search_list, null);

	        holder = new ViewHolder();

	        holder.assets_id_desc = (TextView) myView.findViewById(R.id.TextView02);

	        holder.button_for_click = (Button) myView.findViewById(R.id.button1);

	        myView.setTag(holder);
	      } else {
	        holder = (ViewHolder) myView.getTag();
	      }

	      // setting AID and Description
	      holder.assets_id_desc.setText("");
	      try {
	        // Example: the row ["17", "Boiler", "Site A"] is shown as "17-Boiler-Site A".
	        holder.assets_id_desc.setText(search_data.get(position).get(0)
	            + "-"
	            + search_data.get(position).get(1)
	            + "-"
	            + search_data.get(position).get(2));
	      } catch (Exception ex) {
	        ex.printStackTrace();
	        holder.assets_id_desc.setText("");
	      }

	      // Replaced on every bind, so the captured position always belongs to the row currently
	      // shown.
	      holder.button_for_click.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {

	          Intent intent;
	          // Branches on the Find spinner at click time. Jobs mode needs the fourth entry that
	          // only job rows carry.
	          if (find_filter_spinner.getSelectedItemPosition() == 0) {

	        	  Log.e("Job Type : ",search_data.get(position)+"  >>");
		
	        	  String jobType = search_data.get(position).get(3).trim();
	        	  
	        	  if(jobType.trim().equals("Patrol"))
	        	  {
	        		  OpenHelper dataH = new OpenHelper();
	        		  SQLiteDatabase db = OpenHelper.getDataHelper(Search.this);
	        		  
	        		  // Reads the unordered flag from this job's patrol schedule.
	        		  Cursor cursor = db.query("Job_patrol_schedules",
	        			new String[] {"unordered"},
	        			"jid=?",
	        			new String[]{search_data.get(position).get(0).trim()},
	        			null, null, null);
	        		  try
	        		  {
						String unordered = "";
	        			if(cursor.getCount() > 0)
						  {
	        				cursor.moveToFirst();
	        				unordered = cursor.getString(0);
	        				if(unordered==null)
	        					unordered="";
						  }

	        			String patrol_order = "";
	        			// "Y" in any case gives Unordered. A null value, a missing row or any
	        			// other value gives Ordered.
	        			if (unordered.equalsIgnoreCase("Y"))
	        				patrol_order = "Unordered";
	        			else
	        				patrol_order = "Ordered";
	        			
	        			intent = new Intent(getApplicationContext(), PatrolSchedule.class);
	        			intent.putExtra("jid", search_data.get(position).get(0).trim());
	        			intent.putExtra("patrol_order", patrol_order);
	          		  }
	        		  finally
	        		  {
	        		    if (cursor != null) {
	        	    		  cursor.close();
	        	    	  }
	        		  }
	        	  }
	        	  else
	        	  {
		            // Opens JobInfo with the untrimmed id, while the patrol path trims it.
		            intent = new Intent(getApplicationContext(), JobInfo.class);
		            intent.putExtra("jid", search_data.get(position).get(0));
	        	  }
	          } else {
	            intent = new Intent(getApplicationContext(), AssetsInfo.class);
	            intent.putExtra("aid", search_data.get(position).get(0));
	          }
	          startActivity(intent);

	        }
	      });

	      return myView;
	    }

	  }
}
