/*
 * A screen that lists the assets of the customer chosen in a spinner. onCreate loads customers
 * from the Customers table, sorted by name, into cid and the spinner, and each selection reads
 * that customer's assets from the local Assets table through setAssetsList. The refresh control bl
 * queries search.php on a background thread, parses the Asset elements and has UpdateDb download
 * the same table. It reports back through a Handler: message 1 shows a dialog and message 2
 * replaces the list. Tapping a row's arrow opens AssetsInfo with that asset's id.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;
import com.torderex.common.XMLfunctions;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Assets extends MenuActivity {
	ListView assets_list;
	Spinner assets_filter_spinner;
	ArrayList<ArrayList<String>> assets_data, cid;
	MyClass myClass;
	AssetsListAdapter assetsListAdapter;
	String[] customer;
	
	ProgressDialog progressDialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assets);
		
		setTitle("Assets");
		
		myClass=new MyClass();
		assets_list=(ListView)findViewById(R.id.patrols_listView1);
		
		OpenHelper opnH=new OpenHelper();
		// getDataHelper is static, so calling it through an instance still returns the shared
		// handle.
		SQLiteDatabase db =opnH.getDataHelper(Assets.this);

		String[] columns=new String[]{ "cid", "customer"};
		Cursor cursor=db.query("Customers", columns, null, null, null, null, "customer");
		// Each cid entry is [cid, customer name]. The customer array is built in the same order,
		// so a spinner position indexes cid directly.
		cid= new ArrayList<ArrayList<String>>();
		// An empty Customers table leaves cid empty, which gives an empty spinner and makes
		// refresh show "No customers to refresh".
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				ArrayList<String> data=new ArrayList<String>();
				data.add(myClass.checkNull(cursor.getString(0)));//cid
				data.add(myClass.checkNull(cursor.getString(1)));//customer
				cid.add(data);
			} while (cursor.moveToNext());
			
		}
		cursor.close();
		
		customer=new String[cid.size()];
		for(int i=0;i<cid.size();i++){
			customer[i]=cid.get(i).get(1);
		}
		
		assets_filter_spinner=(Spinner)findViewById(R.id.patrol_spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Assets.this, android.R.layout.simple_spinner_item,customer);		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		assets_filter_spinner.setAdapter(adapter);
		
		// This also runs for the spinner's initial selection, which fills the list from the local
		// table without a tap.
		assets_filter_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setAssetsList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		final MyDialog myDialog=new MyDialog();
	
		// The Handler is created on the UI thread, so the worker thread hands results here for all
		// view changes. The progress dialog is dismissed after either message.
		final Handler hndl=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1)
				{
					myDialog.activity=Assets.this;
					myDialog.context=Assets.this;
					myDialog.title="TordeRex";
					 Dialog d=myDialog.onCreateDialog(0);
					 d.show();

					 
				}else if(msg.what==2){
					// obj is the list built by the worker. It becomes the field that
					// AssetsListAdapter reads.
					assets_list.setAdapter(null);
					assets_data=(ArrayList<ArrayList<String>>)msg.obj;
					assetsListAdapter=new AssetsListAdapter();
					assets_list.setAdapter(assetsListAdapter);

				}
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			
			}
		};
		
		findViewById(R.id.bl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both checks run before any progress dialog or thread starts, and each shows a
				// message dialog instead.
				if(cid.isEmpty()){
					myDialog.msg="No customers to refresh";
					hndl.sendEmptyMessage(1);
				}else if(!myClass.isConnected(getApplicationContext())){
					myDialog.msg="No internet connection";
					hndl.sendEmptyMessage(1);
				}else{
					final String url=myClass.getBaseUrl(Assets.this)+"/app-api/search.php";
					// The dialog cannot be cancelled (last argument false), so it stays until the
					// Handler dismisses it.
					progressDialog=ProgressDialog.show(Assets.this, "", "Please Wait...", true, false);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							XMLfunctions xmlFunc=new XMLfunctions(Assets.this);
							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("uid",myClass.getUserId(Assets.this)));
							nvps.add(new BasicNameValuePair("DataTable","Assets"));
							// The spinner position is read on the worker thread when the request
							// is built.
							nvps.add(new BasicNameValuePair("cid",cid.get(assets_filter_spinner.getSelectedItemPosition()).get(0)));
							nvps.add(new BasicNameValuePair("token", MyClass.getToken(Assets.this)));
							String xml=xmlFunc.getXML(nvps, url);
							if(xml==null){
								myDialog.msg="No internet connection";
								hndl.sendEmptyMessage(1);
							}else{
								// This local list shadows the field. The field changes only when
								// message 2 arrives on the UI thread.
								final ArrayList<ArrayList<String>> assets_data=new ArrayList<ArrayList<String>>();
								Document doc =XMLfunctions.XMLfromString(xml);
								
								// Unparsable XML sends an empty list, which clears the displayed
								// assets.
								if(doc==null){
									hndl.obtainMessage(2, assets_data).sendToTarget();
								}else{
									NodeList nodes = doc.getElementsByTagName("Asset");
									for (int i = 0; i < nodes.getLength(); i++) {
										Element e = (Element) nodes.item(i);
										ArrayList<String> data= new ArrayList<String>();
										
										// Each row is [aid, descr, location], the same layout that
										// setAssetsList builds.
										data.add(myClass.checkNull(xmlFunc.getValue(e, "aid")));
										data.add(myClass.checkNull(xmlFunc.getValue(e, "descr")));
										data.add(myClass.checkNull(xmlFunc.getValue(e, "location")));//location
										
										
										assets_data.add(data);
									}
									
									UpdateDb updateDb = new UpdateDb();
									
									// After parsing, a second download through UpdateDb sends the
									// same table and customer with the user id, token and
									// MyClass.lat/lon. If it fails, "Connection Timeout" is shown
									// and the parsed list is not displayed.
									boolean isXmlDownloadSucess= updateDb.download(Assets.this,url+"?uid="+myClass.getUserId(Assets.this) + "&DataTable=Assets&lat="+MyClass.lat+"&lon="+MyClass.lon + "&cid="+cid.get(assets_filter_spinner.getSelectedItemPosition()).get(0)+"&token="+MyClass.getToken(Assets.this)
											,2,Assets.this,null);
									if(!isXmlDownloadSucess){
										myDialog.msg="Connection Timeout";
										hndl.sendEmptyMessage(1);
									}else{
									hndl.obtainMessage(2, assets_data).sendToTarget();
									}
								}
							
								
							}
						}
					}).start();
				}
			}
		});


	}
	
	class AssetsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return assets_data.size();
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
		public View getView(int position, View myView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled rows skip both the inflation and the lookups.
			if (myView==null) {
	            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            myView = inflater.inflate(R.layout.style_assets_list,null);
	            
	            holder = new ViewHolder();
	            
	            holder.assets_id_desc=(TextView) myView.findViewById(R.id.TextView02);
	            holder.location=(TextView) myView.findViewById(R.id.TextView01);
	            holder.assets_info=(ImageView) myView.findViewById(R.id.imageView1);
	            holder.next=(RelativeLayout) myView.findViewById(R.id.next_);
	            
	                myView.setTag(holder);
	            } else {
	                holder = (ViewHolder) myView.getTag();
	            }
	            
	            // The text is cleared first, so a recycled row never keeps an old asset's text if
	            // the fill below throws.
	            holder.assets_id_desc.setText("");
	            holder.location.setText("");
	         
	            try{
	            	holder.assets_id_desc.setText((assets_data.get(position)).get(0)+" - "+(assets_data.get(position)).get(1));
					holder.location.setText(""+(assets_data.get(position)).get(2));
				}catch(Exception e){
					e.printStackTrace();
				}	      
	          // The asset id is stored on the arrow, and the click listener reads it back for
	          // AssetsInfo.
	          holder.next.setTag(assets_data.get(position).get(0));//aid
	          holder.next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i=new Intent(Assets.this, AssetsInfo.class);
					i.putExtra("aid", v.getTag().toString());
					startActivity(i);
				}
			});
	            
			return myView;
		}
		
	}
	
	/**
	 * Holds a row's child views so getView can reuse them without calling findViewById again.
	 */
	static class ViewHolder {
		TextView assets_id_desc,location;
		ImageView assets_info;
		RelativeLayout next;
    }
	
	/**
	 * Rebuilds assets_data from the local Assets table for the selected customer. Columns come
	 * from select * by index (0 aid, 4 description, 8 location), so the result depends on the
	 * table's column order.
	 */
	void setAssetsList(){
		assets_list.setAdapter(null);
		assets_data=new ArrayList<ArrayList<String>>();
		int position=assets_filter_spinner.getSelectedItemPosition();
		OpenHelper opnH=new OpenHelper();
		SQLiteDatabase db =opnH.getDataHelper(Assets.this);

		String query="Select * from Assets Where cid = ? order by descr";
		
		
		Cursor cursor=db.rawQuery(query, new String[]{cid.get(position).get(0)});
		try{
		// A new adapter is set only when rows exist. Otherwise the list keeps the null adapter set
		// above and shows nothing.
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do{
				ArrayList<String> data=new ArrayList<String>();
				data.add(myClass.checkNull(cursor.getString(0)));//aid
				data.add(myClass.checkNull(cursor.getString(4)));//description
				data.add(myClass.checkNull(cursor.getString(8)));//location
				assets_data.add(data);
			} while (cursor.moveToNext());
			
			assetsListAdapter=new AssetsListAdapter();
			assets_list.setAdapter(assetsListAdapter);
		}
		}finally {
	    	  if (cursor != null) {
	    	    cursor.close();
	    	  }
	      }
		
	}

}
