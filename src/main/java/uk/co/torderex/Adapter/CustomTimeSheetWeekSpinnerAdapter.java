/*
 * Feeds a spinner of week labels. The closed spinner and its dropdown rows are drawn with the same
 * custom row layout. arrWeekList and tSheetVWeekDetails are read at the same index. A row gets a
 * green tick when its week detail reports a timesheet flag of "1".
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.torderex.R;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

public class CustomTimeSheetWeekSpinnerAdapter extends ArrayAdapter<String>{

	private Context context;
	private Activity activity;
	private ArrayList<String> arrWeekList;
	private ArrayList<TSheetVWeekDetail> tSheetVWeekDetails;
	private LayoutInflater inflater;
	
	public CustomTimeSheetWeekSpinnerAdapter(Context context, Activity activity, int textViewResourceId, ArrayList<String> arrWeekList, ArrayList<TSheetVWeekDetail> tSheetVWeekDetails) {
		super(context, textViewResourceId, arrWeekList);
		this.context = context;
		this.activity = activity;
		this.arrWeekList = arrWeekList;
		this.tSheetVWeekDetails = tSheetVWeekDetails;
		inflater = (LayoutInflater) activity.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
	}
	
	@Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
    	
        // A new row is inflated on every call and convertView is not reused.
        View row=inflater.inflate(R.layout.custome_spinner_row, parent, false);
        TextView txtLable = (TextView)row.findViewById(R.id.txtLable);
        ImageView imgLogo = (ImageView)row.findViewById(R.id.imgLogo);
        
        txtLable.setText(arrWeekList.get(position));    
        // The image is cleared first, so a week without a timesheet shows no icon.
        imgLogo.setImageResource(0);
        
    	// If the detail list is shorter than the week list, or the flag is missing, the exception
    	// is caught and the row simply shows no tick.
    	try {
    		if(tSheetVWeekDetails.get(position).getItHasTimeSheet().trim().equals("1")){
    			imgLogo.setImageResource(R.drawable.green_tick_icon);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return row;
    }

}
