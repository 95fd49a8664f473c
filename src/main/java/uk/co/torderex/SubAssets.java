/*
 * Lists the sub-assets of one asset and opens a detail screen for the one tapped. onCreate reads
 * the asset id, job id, location and asset name from the launching intent and fills the header.
 * setAssetsList then queries the local SQLite database and copies each result row into a list of
 * thirteen strings in the query's column order. It hands those lists to AssetsListAdapter. Tapping
 * a row sends that row's list and the job id to SubAssetsInfo, and onResume rebuilds the list so
 * values saved there show on return.
 */
package uk.co.torderex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class SubAssets extends MenuActivity {

	ListView assetsList;
	AssetsListAdapter assetsListAdapter;
	/**
	 * Values taken from the launching intent; aid, location and asset_name become "0" when absent,
	 * while jid is passed on to SubAssetsInfo exactly as received.
	 */
	String aid,jid,location,asset_name;

	MyClass myClass;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Sub Assets");
		setContentView(R.layout.sub_assets);

		myClass=new MyClass();

		Intent intent=getIntent();
		aid=intent.getStringExtra("aid");
		jid=intent.getStringExtra("jid");
		// The "0" default means the query in setAssetsList always gets a non-null bind argument.
		if(aid==null)
			aid="0";
		
		location=intent.getStringExtra("location");
		if(location==null)
			location="0";
		
		asset_name=intent.getStringExtra("asset_name");
		if(asset_name==null)
			asset_name="0";

		TextView id_name = (TextView)findViewById(R.id.TextView05);
		// The header joins id and name, e.g. aid "12" and name "Pump" give "12 - Pump".
		id_name.setText(aid+" - "+asset_name);
		
		TextView location_tv = (TextView)findViewById(R.id.textView2);
		location_tv.setText(location);

		assetsList=(ListView)findViewById(R.id.assets_listView1);

		setAssetsList();
		
	
	}

	void setAssetsList()
	{
		new OpenHelper();
		SQLiteDatabase db = OpenHelper.getDataHelper(SubAssets.this);
		
		// Each row list keeps the column order of this query
		String query="select Assets_sub.loc ," +
				"Assets_sub.said as said," +
				"Assets_sub_history.cond,"+
				"Assets_sub_history.risk," +
				"Assets_sub.model," +
				"Assets_sub.serialno," +
				"Assets_sub.sname," +
				"Assets_sub.stype," +
				"Assets_sub.sdescr," +
				"Assets_sub.notes," +
				"Assets_sub_history.hiid," +
				"Assets_sub_history.jid as jid," +
				"Assets_sub.barcode " +
				"from Assets_sub " +
				"left join Assets_sub_history on Assets_sub.said = Assets_sub_history.said where Assets_sub.aid =?";
		// Because of the left join, a sub-asset with no history row still appears with null
		// history columns, and one with several history rows appears once per history row.
		Cursor cursor = db.rawQuery(query, new String[]{aid});	
		ArrayList<ArrayList<String>> assetsListData = new ArrayList<ArrayList<String>>();
		try{
			// With no matching rows the list stays empty and the adapter shows no rows.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				do{
					ArrayList<String> data = new ArrayList<String>();
					// Columns 0 to 10 are read by position, so each row list is loc, said, cond,
					// risk, model, serialno, sname, stype, sdescr, notes, hiid; SubAssetsInfo
					// reads fixed indices from it, so changing the select order breaks both
					// screens.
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
					// jid and barcode are found by column name and land at indices 11 and 12.
					data.add(myClass.checkNull(cursor.getString(cursor.getColumnIndex("jid"))));
					data.add(myClass.checkNull(cursor.getString(cursor.getColumnIndex("barcode"))));
					assetsListData.add(data);
					Log.e("assetsListData JID", myClass.checkNull(cursor.getString(cursor.getColumnIndex("jid")))+"   >>>");
				} while (cursor.moveToNext()); }		
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}
		
		// Each call builds a fresh adapter over the new data, replacing the previous one.
		assetsListAdapter=new AssetsListAdapter(assetsListData);
		assetsList.setAdapter(assetsListAdapter);
	}
	
	/**
	 * Adapts the row lists to the ListView; getItem and getItemId both just return the position.
	 */
	class AssetsListAdapter extends BaseAdapter
	{
		LayoutInflater infalt ;
		ArrayList<ArrayList<String>> assetsListData;
		AssetsListAdapter(ArrayList<ArrayList<String>> assetsData)
		{
			assetsListData=assetsData;
			 infalt= (LayoutInflater)SubAssets.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
		public int getCount() {
			return assetsListData.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView=infalt.inflate(R.layout.style_sub_assets, null);
			
			TextView id_location = (TextView)myView.findViewById(R.id.TextView05);
			TextView asset_name = (TextView)myView.findViewById(R.id.TextView01);
			TextView cond_risk = (TextView)myView.findViewById(R.id.textView2);
			
			// The first line is said, a tab, then loc, e.g. said "7" and loc "Roof" give
			// "7\tRoof"; name is index 6, condition and risk are indices 2 and 3.
			id_location.setText(assetsListData.get(position).get(1)+"\t"+assetsListData.get(position).get(0));
			asset_name.setText(""+assetsListData.get(position).get(6));
			cond_risk.setText("Condition: "+assetsListData.get(position).get(2)+"\t Risk: "+assetsListData.get(position).get(3));
			
			// The position is stored as a string tag, and the click handler parses it back to pick
			// which row list to send.
			myView.setTag(""+position);
			myView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.e("assetsListData", assetsListData.get(Integer.parseInt(v.getTag().toString()))+"   >>>");
					Intent i = new Intent(SubAssets.this, SubAssetsInfo.class);
					i.putExtra("assetsListData", assetsListData.get(Integer.parseInt(v.getTag().toString())));
					i.putExtra("jid", jid);
					startActivity(i);

				}
			});
			return myView;
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database so edits saved in SubAssetsInfo show when this screen returns
		// to the front.
		if(assetsListAdapter!=null)
			setAssetsList();
	}

}
