/*
 * A spinner adapter over a string array. The closed spinner shows the selected item in plain black
 * text. In the drop-down list, rows whose position appears in the given list are shown red and
 * bold italic, and all other rows are black.
 */
package com.torderex.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerDropDownAdapter extends BaseAdapter implements SpinnerAdapter{

	Context context;
	String[] items;
	ArrayList<String> highlitedIds;
	
	public SpinnerDropDownAdapter(Context ctx,String[] itms,ArrayList<String> selectedIds)
	{
		context=ctx;
		items=itms;
		highlitedIds=selectedIds;
	}
	public int getCount() {
		return this.items.length;
	}

	@Override
	public String getItem(int pos) {
		return items[pos];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so callers must use the position rather than the id.
		return 0;
	}

	@Override	
	public View getView(int position, View convertView, ViewGroup parent) {		
		// A new TextView is built on every call and convertView is never reused.
		TextView text=new TextView(context);
				text.setTextColor(Color.BLACK);		
				text.setText( items[position]);
				text.setTextSize(16);
				text.setPadding(10,0,0,0);
        return text;
	}

	@Override	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Log.v("position",">"+position);
		TextView text=new TextView(context);
			// Matching uses the position as a decimal string, so position 3 is highlighted only if
			// the list holds "3". The list must therefore hold positions, not item text.
			if(this.highlitedIds.contains(""+position))
			{
				text.setTextColor(Color.RED);
				text.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
			}
			else
			{
				text.setTextColor(Color.BLACK);
			}
		
				text.setText( items[position]);
				text.setTextSize(16);
				text.setPadding(5, 20, 5, 20);
        return text;
	}

}
