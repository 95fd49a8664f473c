/*
 * Lists the quotes whose is_complete column is '0' in the local database, turning each row into a
 * QuoteVList and showing them through a QuotesAdapter. The list is built once in onCreate and
 * rebuilt when a result with request code 777 comes back as RESULT_OK.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.torderex.common.MenuActivity;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import uk.co.torderex.Adapter.QuotesAdapter;
import uk.co.torderex.Model.QuoteVList;

public class Quote extends MenuActivity
{
	/**
	 * Both fields hold this activity; they are handed to the database helper and the adapter.
	 */
	private Activity activity = Quote.this;
	private Context context = Quote.this;
	private ListView lvQuotes;
	private ArrayList<QuoteVList> arrQuoteData;

	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle("Quotes");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quotes);

		try 
		{
			getIds(); // Retrieve declared views
			getQuoteData();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void getIds() 
	{
		try
		{
			lvQuotes = (ListView) findViewById(R.id.lvQuotes);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void getQuoteData()
	{
		QuoteVList quoteVList;
		String query = null;
		Cursor cursor = null;
		try
		{
			// Clearing the adapter first means a reload that finds no rows shows an empty list
			// instead of the previous rows.
			lvQuotes.setAdapter(null);
			arrQuoteData = new ArrayList<QuoteVList>();
			query = "SELECT * FROM quotes where is_complete = '0'";

			// Every column is selected, but only the seven read below are copied into each
			// QuoteVList.
			cursor = OpenHelper.getDataHelper(context).rawQuery(query, null);
			try {
				// moveToFirst with do-while visits each row once, and only when the cursor has at
				// least one.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						quoteVList = new QuoteVList();
						
						quoteVList.setQid(cursor.getString(cursor.getColumnIndex("qid")));
						quoteVList.setCustomer_name(cursor.getString(cursor.getColumnIndex("customer_name")));
						quoteVList.setDate_in(cursor.getString(cursor.getColumnIndex("date_in")));
						quoteVList.setDate_reminder(cursor.getString(cursor.getColumnIndex("date_reminder")));
						quoteVList.setDescription(cursor.getString(cursor.getColumnIndex("description")));
						quoteVList.setIssued_by(cursor.getString(cursor.getColumnIndex("issued_by")));
						quoteVList.setService_name(cursor.getString(cursor.getColumnIndex("service_name")));

						arrQuoteData.add(quoteVList);
					} while (cursor.moveToNext());
				}
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}

			// The adapter is attached only when at least one quote was found, leaving the cleared
			// list otherwise.
			if (arrQuoteData.size() > 0)
			{
				QuotesAdapter quotesAdapter = new QuotesAdapter(arrQuoteData, context, activity);
				lvQuotes.setAdapter(quotesAdapter);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			// Only request code 777 with RESULT_OK triggers a reload; other results leave the list
			// as it is.
			if (requestCode == 777) 
			{
				try {
					getQuoteData();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
