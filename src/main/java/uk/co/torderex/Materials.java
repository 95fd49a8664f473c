/*
 * Lets the user add a material line to either a job or a quote, and lists the materials already
 * stored for it. The "FOR" intent extra picks the mode. onCreate fills the header from intent
 * extras, loads the charge types and a supplier list read from the Suppliers table, and wires the
 * add button. The button validates the input, inserts a row into Job_materials or quote_materials,
 * then restarts this activity with the same extras. setCurrentMaterials then draws the stored rows
 * as a table. The mode string, jid and quoteId are fields shared by the header, the insert and the
 * listing, so they must be set before either runs.
 */
package uk.co.torderex;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class Materials extends MenuActivity {
	
	Spinner charge_type_spinner, supplier_spinner;
	MyClass myClass;
	MyDialog myDialog;
	Dialog dialog;
	OpenHelper help;
	SQLiteDatabase db;
	/**
	 * Mode read from the "FOR" extra; only a trimmed value equal to "JOB" selects job mode, and
	 * anything else, including a missing extra, is handled as a quote.
	 */
	private String strForMaterial="";
	private String forJOb="JOB";
	private String forQuote="QUOTE";
	private String quoteId;
	String jid;
	String jobStatus;
	String jobDesc;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Materials");
		super.onCreate(savedInstanceState);					
		setContentView(R.layout.materials);
		myClass=new MyClass();
		myDialog=new MyDialog();
		myDialog.activity=Materials.this;
		myDialog.context=this;
		myDialog.title="TordeRex";
		
		help = new OpenHelper();

		EditText supplier_edittext = (EditText)  findViewById(R.id.EditText05);
		
		final EditText description_edittext = (EditText)  findViewById(R.id.editText1);
		final EditText quantity_edittext = (EditText)  findViewById(R.id.editText2);
		final EditText price_edittext = (EditText)  findViewById(R.id.editText3);
		
		Button add_materials_btn = (Button) findViewById(R.id.button1);			
		
		Intent intent = getIntent();
		strForMaterial=intent.getStringExtra("FOR");
        // A missing extra becomes "" so the many later trim() calls on this field cannot throw.
        if(strForMaterial==null)
        	strForMaterial="";
        
        TextView txtQuoteNo=(TextView) findViewById(R.id.txtQuoteNo);
        TextView title = (TextView) findViewById(R.id.TextView05);
        TextView title2 = (TextView) findViewById(R.id.textView2);
        TextView txtSubTitle = (TextView) findViewById(R.id.TextView01); 
        
        // Job mode shows the job id, status and description lines and hides the quote number line;
        // quote mode does the reverse.
        if(strForMaterial.trim().equals(forJOb))
        {
        	txtQuoteNo.setVisibility(View.GONE);
	        title.setVisibility(View.VISIBLE);
	        title2.setVisibility(View.VISIBLE);
	        txtSubTitle.setText("");
	        txtSubTitle.setText(
	    				"Add materials to This Job:");
	        		
	        jid=intent.getStringExtra("jid");
	        // Without a "jid" extra the job id falls back to "0", and both the insert and the
	        // listing query then use "0".
	        if(jid==null)
	        	jid="0";
	        jobStatus=intent.getStringExtra("status");
	        jobStatus=myClass.checkNull(jobStatus);
	        
	        title.setText(jid + " - "+ jobStatus);
	        jobDesc=intent.getStringExtra("description");
	        jobDesc=myClass.checkNull(jobDesc);
	        title2.setText(jobDesc);	
        }
        else
        {        	
        	txtQuoteNo.setVisibility(View.VISIBLE);
	        title.setVisibility(View.GONE);
	        title2.setVisibility(View.GONE);
	        txtSubTitle.setText("");
	        txtSubTitle.setText(
	    				"Add a material to this Quote:");
	        quoteId=intent.getStringExtra("qid");
	        txtQuoteNo.setText(Html
					.fromHtml("<b>Quote Number:</b> "
							+ quoteId
							+ " Please fill out any additional information before submitting your quote."));
        }
		charge_type_spinner=(Spinner) findViewById(R.id.spinner2);
		
		String[] charge_array;
		// Quote mode offers one more charge type, "Credit", so the job spinner has eight choices
		// and the quote spinner nine.
		if(strForMaterial.trim().equals(forJOb))
			charge_array = new String[] {"Account", "Sub Contract", "Stock", "Client Stock", "Cash", "Cheque", "Credit Card", "Online"};
		else
			charge_array = new String[] {"Account", "Sub Contract", "Stock", "Client Stock", "Cash", "Cheque", "Credit Card", "Online", "Credit"};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, charge_array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		charge_type_spinner.setAdapter(adapter);	
		
		supplier_spinner= (Spinner) findViewById(R.id.spinner1);
		
		db = OpenHelper.getDataHelper(Materials.this);
		Cursor cursor;
    	// Supplier names are read in name order and become the spinner entries in that same order.
    	cursor= db.query("Suppliers", new String[] { "name" }, null, null,null,null, "name");

    	ArrayList<String> supplier_list = new ArrayList<String>();
    	try{
    		// An empty Suppliers table still yields a usable spinner, because "Other" is appended
    		// below regardless.
    		if (cursor.getCount()>0){
    			cursor.moveToFirst();
    			do{
    				supplier_list.add(cursor.getString(0));
    			} while (cursor.moveToNext());
    		}
    	}
    	finally{
    		if(cursor != null)
    			cursor.close();
    	}	      	

    	// "Other" is always the last entry and is the only choice that enables the free-text
    	// supplier box.
    	supplier_list.add("Other");

    	ArrayAdapter<String> supplier_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, supplier_list);
    	supplier_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	supplier_spinner.setAdapter(supplier_adapter);
    	
    	// The supplier text box is enabled only while "Other" is selected, so typed text is
    	// ignored for any listed supplier.
    	supplier_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(supplier_spinner.getSelectedItem().toString().equalsIgnoreCase("Other"))
					supplier_edittext.setEnabled(true);
				else
					supplier_edittext.setEnabled(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
    	
		add_materials_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String description = description_edittext.getText().toString();
				// Fields are checked in the order description, quantity, price, then supplier. The
				// first one that fails shows a dialog, and the handler returns without writing
				// anything.
				if(myClass.checkEmptyField(description)){
					String quantity = quantity_edittext.getText().toString();
					if(myClass.checkEmptyField(quantity)){
						String price = price_edittext.getText().toString();
						if(myClass.checkEmptyField(price)){
							String supplier;
							// With "Other" chosen, the supplier comes from the text box and must
							// pass the same check; otherwise the selected spinner text is the
							// supplier.
							if (supplier_spinner.getSelectedItem().toString().equalsIgnoreCase("Other")){
								supplier = supplier_edittext.getText().toString();
								if(myClass.checkEmptyField(supplier)){
									
								}else{							
									myDialog.msg="Please enter supplier";
									dialog=myDialog.onCreateDialog(0);
									dialog.show();
									return;
								}								
							}else{		
								supplier = supplier_spinner.getSelectedItem().toString();
							}
							String ts="";
							// The timestamp format differs by mode, and the same value is stored
							// as both cr_date and ref_id.
							if(strForMaterial.trim().equals(forJOb))
								ts=myClass.getCurrentTimeStamp();
							else
								ts=myClass.getCurrentTimeQuoteFormatedDate();
							db = OpenHelper.getDataHelper(Materials.this);
							ContentValues pairs = new ContentValues();		
														
							ContentValues values = new ContentValues();
							// Job rows store only the resolved supplier. Quote rows store the
							// spinner choice, the typed text and the resolved name as
							// supplier_final, which is the column the listing reads back.
							if(strForMaterial.trim().equals(forJOb))
							{								
								values.put("jid",jid);
								values.put("supplier",supplier);					  
							}
							else
							{
								values.put("qid",quoteId);

								values.put("iid", "0");									
								values.put("supplier", supplier_spinner.getSelectedItem().toString());
								values.put("supplier_text", supplier_edittext.getText().toString());	
								values.put("supplier_final", supplier);
							}
							values.put("uid",myClass.getUserId(Materials.this));
							// Quantity is stored in "rate" and price in "charge", both as the raw
							// entered strings.
							values.put("rate",quantity);
							values.put("charge",price);
							values.put("description",description);
							values.put("cr_date",ts);
							values.put("charge_type", charge_type_spinner.getSelectedItem().toString());
							values.put("ref_id", ts);
							// New rows start with sid "0" and IsSynced "0".
							values.put("sid","0");							
							values.put("IsSynced", "0");

							if(strForMaterial.trim().equals(forJOb))
								db.insert("Job_materials", null, values);
							else
								db.insert("quote_materials", null, values);
							try{
								Toast.makeText(Materials.this, "Material added successfully.", Toast.LENGTH_SHORT).show();}
							catch (Exception e) {
								e.printStackTrace();
							}
							// CLEAR_TOP plus finish() replaces this screen with a fresh instance
							// carrying the same extras. The form comes back empty and the table is
							// rebuilt, now including the new row.
							Intent i=new Intent(Materials.this, Materials.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(strForMaterial.trim().equals(forJOb))
							{
								i.putExtra("jid", jid);
								i.putExtra("status", jobStatus);
								i.putExtra("description", jobDesc);
								i.putExtra("FOR", strForMaterial);
							}
							else
							{
								i.putExtra("FOR", "QUOTE");
								i.putExtra("qid", quoteId);
							}
							startActivity(i);
							finish();
						}else{							
							myDialog.msg="Please enter price";
							dialog=myDialog.onCreateDialog(0);
							dialog.show();
							return;
						}
					}else{						
						myDialog.msg="Please enter quantity";
						dialog=myDialog.onCreateDialog(0);
						dialog.show();
						return;
					}
				}else{					
					myDialog.msg="Please enter description";
					dialog=myDialog.onCreateDialog(0);
					dialog.show();
					return;
				}	
			}
		});		
		
		setCurrentMaterials();
	}
	
	/**
	 * Queries description, supplier, quantity and price in that fixed column order for the current
	 * job or quote. Each row becomes a TableRow of four TextViews. Any exception is printed and
	 * leaves the table as it was.
	 */
	void setCurrentMaterials() {
		Cursor cursor = null;
		try{
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
			
			if(strForMaterial.trim().equals(forJOb))
				cursor = db.query("Job_materials", new String[] { "description", "supplier", "rate","charge" }, "jid=?", 
						new String[] {  jid }, null, null, null);
			else
				cursor = db.query("quote_materials", new String[] { "description", "supplier_final", "rate","charge" }, "qid=?", 
						new String[] {  quoteId }, null, null, null);
			
			TableLayout table = (TableLayout) findViewById(R.id.table_work_done);

			try {
				// With no stored rows the table is hidden and the method returns; the finally
				// block still runs and closes the cursor.
				if (cursor.getCount() == 0) {
					cursor.close();
					table.setVisibility(View.GONE);
					return;
				}
				table.setVisibility(View.VISIBLE);
				cursor.moveToFirst();

				do{
					TableRow tr = new TableRow(this);					
					
					TextView t1 = new TextView(this);
					// Each cell copies the layout params of the matching header cell tr_1 to tr_4
					// so the data columns line up under the headings.
					t1.setLayoutParams(findViewById(R.id.tr_1).getLayoutParams());					
					t1.setText(myClass.checkNull(cursor.getString(0)));
					t1.setTextColor(Color.BLACK);
					
					TextView t2 = new TextView(this);
					t2.setLayoutParams(findViewById(R.id.tr_2).getLayoutParams());					
					t2.setText(myClass.checkNull(cursor.getString(1)));
					t2.setTextColor(Color.BLACK);
					
					TextView t3 = new TextView(this);
					t3.setLayoutParams(findViewById(R.id.tr_3).getLayoutParams());					
					t3.setText(myClass.checkNull(cursor.getString(2)));
					t3.setTextColor(Color.BLACK);
					
					TextView t4 = new TextView(this);
					t4.setLayoutParams(findViewById(R.id.tr_4).getLayoutParams());
					t4.setText(myClass.checkNull(cursor.getString(3)));
					t4.setTextColor(Color.BLACK);

					tr.addView(t1);
					tr.addView(t2);
					tr.addView(t3);
					tr.addView(t4);

					// Rows are appended after the table's existing children; this runs once per
					// activity instance, so the list is not doubled.
					table.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}while(cursor.moveToNext());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}									
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
