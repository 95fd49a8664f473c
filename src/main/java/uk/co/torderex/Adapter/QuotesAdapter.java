/*
 * Lists quotes, showing each quote's number, customer, service and description. Tapping a row
 * opens QuoteInfo for that quote's qid with request code 777, so the hosting activity gets a
 * result back when QuoteInfo finishes.
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.torderex.Model.QuoteVList;
import uk.co.torderex.QuoteInfo;
import uk.co.torderex.R;

public class QuotesAdapter extends BaseAdapter{

	// Declare Variables
	private Context context;
	ArrayList<QuoteVList> arrQuoteData;
	private Activity activity;

	public QuotesAdapter(ArrayList<QuoteVList> arrQuoteData, Context context, Activity activity)
	{
		this.context = context;
		this.arrQuoteData = arrQuoteData;
		this.activity = activity;
	}
	@Override
	public int getCount() 
	{
		return arrQuoteData.size();
	}
	@Override
	public Object getItem(int position) 
	{
		// Returns the position index, not the QuoteVList item.
		return position;
	}
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View myView = convertView;
		final ViewHolder holder;
		
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myView = inflater.inflate(R.layout.style_quote, null);
		
			holder = new ViewHolder();
			holder.txtQuoteNumber = (TextView) myView.findViewById(R.id.txtQuoteNumber);
			holder.txtCustomer = (TextView) myView.findViewById(R.id.txtCustomer);
			holder.txtService = (TextView) myView.findViewById(R.id.txtService);
			holder.txtDesc = (TextView) myView.findViewById(R.id.txtDesc);
			holder.rlRow = (LinearLayout) myView.findViewById(R.id.rlRow);
			
			// The holder is kept as the view's tag so recycled views skip the findViewById
			// lookups.
			myView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) myView.getTag();
		}

		
		// The position is stored as a string on the row, so the click handler finds the item the
		// recycled row currently shows.
		holder.rlRow.setTag(""+position);
		
		// The texts are cleared before being set again, so a recycled row does not keep old
		// values.
		holder.txtQuoteNumber.setText("");
		holder.txtCustomer.setText("");
		holder.txtService.setText("");
		holder.txtDesc.setText("");
		
		holder.txtQuoteNumber.setText(arrQuoteData.get(position).getQid());
		holder.txtCustomer.setText(arrQuoteData.get(position).getCustomer_name());
		holder.txtService.setText(arrQuoteData.get(position).getService_name());
		holder.txtDesc.setText(arrQuoteData.get(position).getDescription());

		holder.rlRow.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// The tag was set as text on this bind, so parsing it gives the current row index.
				int pos =  Integer.parseInt(v.getTag().toString());   		

	        	Intent intent = new Intent(context, QuoteInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intent.putExtra("qid", arrQuoteData.get(pos).getQid().trim());
		    	// Request code 777 lets the activity's onActivityResult recognise the return from
		    	// QuoteInfo.
		    	activity.startActivityForResult(intent, 777);
			}
		});
		
		return myView;
	}
	
	class ViewHolder
	{
		TextView txtQuoteNumber, txtCustomer, txtService, txtDesc; 
		LinearLayout rlRow;
	}
}
