/*
 * Shows meters from the meters table joined with their customer names, filtered by a customer
 * spinner. onCreate builds the cid list: entry 0 is "All Customers" with id "0", followed by
 * customers in name order. Spinner positions map one-to-one onto that list. Each selection calls
 * setList, which reruns the query, copies every row into a map of strings, and attaches a new
 * MeterListAdapter. Tapping a row's arrow area opens MetersInfo with that meter's mid and
 * daynight. onResume reloads the list once an adapter exists.
 */
package uk.co.torderex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;

public class Meters extends MenuActivity {	

	private ListView meter_list;
	private TextView meter_count;
	
	private ArrayList<HashMap<String, String>> listData;
	private MyClass myClass;
	private MeterListAdapter meterListAdapter;
	/**
	 * Each entry is a two-element list of customer id and customer name; its index equals the
	 * spinner position that setList reads back.
	 */
	private ArrayList<ArrayList<String>> cid;
	private Spinner filter_spinner;	
	private String[] customer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		setTitle("Meters");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.patrols);
		myClass=new MyClass();
		meter_list = (ListView) findViewById(R.id.patrols_listView1);			
		
		meter_count=(TextView) findViewById(R.id.textCountPatrol);
		meter_count.setVisibility(View.GONE);
		
		SQLiteDatabase db = OpenHelper.getDataHelper(Meters.this);
		Cursor cursor= db.query("Customers", new String[] { "cid","customer" }, null, null,null,null, "customer");						
		
		cid=new ArrayList<ArrayList<String>>();
		ArrayList<String> data=new ArrayList<String>();
		data.add("0");
		data.add("All Customers");
		cid.add(data);
		
    	try{
    		if (cursor.getCount()>0){
    			cursor.moveToFirst();				            			
    			do{					
					data=new ArrayList<String>();					
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));							
    				cid.add(data);
				}while (cursor.moveToNext());				
    		}
    	}
    	finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	
    	// Names are copied out in the same order as cid, so spinner position i refers to
    	// cid.get(i).
    	customer = new String[cid.size()];
		for(int i=0; i<cid.size(); i++)
		{			
			customer[i]=cid.get(i).get(1);
		}
		
		filter_spinner = (Spinner) findViewById(R.id.patrol_spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customer);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filter_spinner.setAdapter(adapter);							
			
		// The list is filled only through this listener; onCreate never calls setList directly.
		filter_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});	
	}
	
	/**
	 * Reads the activity's listData directly; getItem returns the position itself rather than the
	 * row map.
	 */
	class MeterListAdapter extends BaseAdapter{
				
		public int getCount() {			
			return listData.size();
		}
 
		public Object getItem(int position) {						 
			return position;
		}

		public long getItemId(int position) {			
			return position;
		}

		public View getView(int position, View v, ViewGroup parents) {
			ViewHolder holder;			
			// A new row view is inflated only when none is passed in; recycled views reuse the
			// ViewHolder stored in their tag.
			if(v == null){				
				LayoutInflater li = (LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.style_meters_list, null);

				holder=new ViewHolder();
				holder.title=(TextView) v.findViewById(R.id.TextView02);
				holder.detail=(TextView) v.findViewById(R.id.textView1);
				holder.time=(TextView) v.findViewById(R.id.TextView03);
				holder.nextLayout=(RelativeLayout) v.findViewById(R.id.patrol_next);
				
				v.setTag(holder);				
			}else
			{				
				holder=(ViewHolder) v.getTag();
			}
			
			// Text is cleared first so a recycled view never shows the previous meter's values if
			// building the new text throws.
			holder.title.setText("");
			holder.detail.setText("");
			holder.time.setText("");
			try{
				holder.title.setText(listData.get(position).get("mid")+"-"+listData.get(position).get("description"));				
				holder.detail.setText(
						"Customer: "+listData.get(position).get("customer")
						+ "\nSupply Type: "+listData.get(position).get("supply_type")					
						+ "\nLocation: "+listData.get(position).get("location")
						+ "\nMPAN: "+listData.get(position).get("mpan")
						+ "\nSerial Number: "+listData.get(position).get("serial")
				);
				holder.time.setText("Next Read:\n"+listData.get(position).get("next_read"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
			
			// The position is stored as a string tag, and the click handler parses it back to
			// index listData at the time of the click.
			holder.nextLayout.setTag(""+position);
			holder.nextLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int id=Integer.parseInt(v.getTag().toString());
					
					Intent i=new Intent(Meters.this,MetersInfo.class);
					i.putExtra("mid", listData.get(id).get("mid"));
					i.putExtra("daynight", listData.get(id).get("daynight"));
					startActivity(i);					
				}
			});
			
			return v;
		}
	}
	
	void setList()
	{
		// The adapter is detached before reloading. If the query returns no rows, no new adapter
		// is attached and the list stays empty.
		meter_list.setAdapter(null);
		listData=new ArrayList<HashMap<String,String>>();
		
		int position=filter_spinner.getSelectedItemPosition();
		
		SQLiteDatabase db=null;
		db = OpenHelper.getDataHelper(Meters.this);
		Cursor cursor;
		
		// Column order matters: the loop below reads indices 0 to 8 in exactly this order.
		String strQry="SELECT mid,description,supply_type,c.customer,location,mpan,serial,formatted_next_read_date AS next_read,daynight FROM meters AS m "
				+ "LEFT JOIN Customers AS c "
				+ "ON m.cid = c.cid";
		
		// Position 0 means all customers and adds no filter; position 2, for example, filters on
		// the id of the second customer in name order.
		if(position!=0)
			strQry+=" where c.cid=" + cid.get(position).get(0);
		
		cursor=db.rawQuery(strQry,null);
		
		try{
    		if (cursor!=null && cursor.getCount()>0){
    			cursor.moveToFirst();
    			do{
    				HashMap<String, String> data=new HashMap<String, String>();
    				
    				data.put("mid", myClass.checkNull(cursor.getString(0)));
    				data.put("description", myClass.checkNull(cursor.getString(1)));
    				data.put("supply_type", myClass.checkNull(cursor.getString(2)));
    				data.put("customer", myClass.checkNull(cursor.getString(3)));
    				data.put("location", myClass.checkNull(cursor.getString(4)));
    				data.put("mpan", myClass.checkNull(cursor.getString(5)));
    				data.put("serial", myClass.checkNull(cursor.getString(6)));
    				data.put("next_read", myClass.checkNull(cursor.getString(7)));
    				data.put("daynight", myClass.checkNull(cursor.getString(8)));				
    				
    				listData.add(data);
    			}while (cursor.moveToNext());
    			
    			meterListAdapter=new MeterListAdapter();
    			meter_list.setAdapter(meterListAdapter);
    		}
    	}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	static class ViewHolder{
		TextView title,detail,time;
		RelativeLayout nextLayout;
	}
	
	@Override
	protected void onResume() {			
		super.onResume();
		// meterListAdapter is set only after setList has found rows, so resuming before that does
		// not reload.
		if(meterListAdapter!=null)
			setList();
	}
}
