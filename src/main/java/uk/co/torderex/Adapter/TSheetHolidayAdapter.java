/*
 * Shows one row per absence record with its reason and length as readable labels, draws disabled
 * records with a grey background, and opens the absence add/edit screen when an enabled row is
 * tapped. The constructor copies four string arrays from AppStackFields into lists. getView looks
 * each record's code up in a code list and shows the label at the same index in the matching label
 * list. Each code array must therefore line up index for index with its label array. Rows are
 * recycled through a ViewHolder kept under a keyed tag, while the plain tag carries the position
 * that the click handler reads.
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.R;
import uk.co.torderex.TimesheetAddEditAbsence;
import uk.co.torderex.tsheet.Model.TSheetVHoliday;

public class TSheetHolidayAdapter extends BaseAdapter{

    Context context;
    Activity activity;
    private ArrayList<TSheetVHoliday> tSheetVHolidays;
    private ArrayList<String>  arrReasons;
    private ArrayList<String>  arrReasonsCode;
    private ArrayList<String>  arrLength;
    private ArrayList<String>  arrLengthCode;
    public TSheetHolidayAdapter(Activity activity,Context context,ArrayList<TSheetVHoliday> tSheetVHolidays)
    {
        this.tSheetVHolidays = tSheetVHolidays;
        this.context = context;
        this.activity = activity;
        // The arrays are copied into ArrayLists so that indexOf can find a code; each code list
        // must be in the same order as its label list.
        arrReasons = new ArrayList<>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_REASONS));
        arrReasonsCode = new ArrayList<>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_REASONS_CODE));
        arrLength = new ArrayList<>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_LENGTH));
        arrLengthCode = new ArrayList<>(Arrays.asList(AppStackFields.TIMESHEET_ABSENCE_LENGTH_CODE));
    }
    @Override
    public int getCount() {
        return tSheetVHolidays.size();    }

    @Override
    public Object getItem(int Position) {

        // Returns the position, not the absence record.
        return Position;
    }

    @Override
    public long getItemId(int Position) {
        return Position;
    }

    @Override
    public View getView(final int Position, View convertView, ViewGroup parent) {

        View myView = convertView;

        ViewHolder holder;
        if(myView==null)
        {

            LayoutInflater inflater = LayoutInflater.from(context);
            myView = inflater.inflate(R.layout.style_ts_holiday, null);

            holder = new ViewHolder();


            holder.txtType = (TextView) myView.findViewById(R.id.txtType);
            holder.txtLength = (TextView) myView.findViewById(R.id.txtLength);

            holder.row = (LinearLayout) myView.findViewById(R.id.row);

            // The holder is keyed by the layout id, which leaves the plain tag free for the
            // position set below.
            myView.setTag(R.layout.style_ts_holiday, holder);
        } else {

            holder = (ViewHolder) myView.getTag(R.layout.style_ts_holiday);

        }
        // Both tags are refreshed on each call because recycled rows move between positions.
        myView.setTag(Position);
        holder.row.setTag(Position);

        TSheetVHoliday tSheetVHoliday = tSheetVHolidays.get(Position);

        try
        {
            // An unknown code makes indexOf return -1, and get(-1) throws. That is caught, and the
            // row's type text is cleared.
            int rPos = arrReasonsCode.indexOf(tSheetVHoliday.getHtype().trim());
            // For example, a type code found at index 2 of the code list displays the trimmed
            // label at index 2 of the reasons list.
            holder.txtType.setText(arrReasons.get(rPos).trim());
        }catch (Exception e)
        {
            e.printStackTrace();
            holder.txtType.setText("");
        }
        try
        {
            // Same lookup for the length code. An unmatched code clears the length text.
            int lPos = arrLengthCode.indexOf(tSheetVHoliday.getAllday().trim());
            holder.txtLength.setText(arrLength.get(lPos).trim());
        }catch (Exception e)
        {
            e.printStackTrace();
            holder.txtLength.setText("");
        }
        try
        {
            // An isDisable value of "1" after trimming selects the grey background, and any other
            // value selects the normal one. Both branches set a background because a recycled row
            // may still carry the other one. If reading the flag throws, the row keeps whatever
            // background it had before.
            if(tSheetVHoliday.getIsDisable().trim().equals("1"))
            {
                holder.row.setBackgroundResource(R.drawable.square_gray_edittext);
            }
            else {
                holder.row.setBackgroundResource(R.drawable.square_edittext);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        holder.row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int pos = Integer.parseInt(v.getTag().toString());
                // Taps on disabled records ("1") do nothing; only enabled records open the
                // add/edit screen.
                if(!tSheetVHolidays.get(pos).getIsDisable().trim().equals("1"))
                {
                    Intent intent = new Intent(context, TimesheetAddEditAbsence.class);
                    Bundle bundle = new Bundle();
                    // The record is passed under the key "TSheetVHoliday".
                    bundle.putSerializable("TSheetVHoliday", tSheetVHolidays.get(pos));
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }

            }
        }
        );

        return  myView;
    }


    /**
     * Holds the two label views and the clickable row container, so they are looked up only once
     * per inflated row.
     */
    class ViewHolder
    {
        TextView txtType;
        TextView txtLength;

        LinearLayout row;
    }
}
