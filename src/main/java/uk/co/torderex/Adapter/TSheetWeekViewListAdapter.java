/*
 * Lists the days of one timesheet week plus a totals row, each showing hours, travel and miles,
 * and opens the day view for a tapped day. getView shows the row whose trimmed day name is
 * "Totals" in bold. Rows whose error flag is "1" get a yellow background and a visible mark. The
 * position is stored in the row tag so the click handler can find the entry. The totals row is
 * recognised only by that name text, and tapping it does nothing. TSheetWeekViewPagerAdapter
 * creates one of these adapters for each week page.
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.torderex.R;
import uk.co.torderex.TimesheetDayView;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

public class TSheetWeekViewListAdapter extends BaseAdapter{

    Context context;
    Activity activity;
    private ArrayList<TSheetVWeekViewListData> tSheetVWeekViewListDatas;

    public TSheetWeekViewListAdapter(Activity activity,Context context,ArrayList<TSheetVWeekViewListData> tSheetVWeekViewListDatas)
    {
        this.tSheetVWeekViewListDatas = tSheetVWeekViewListDatas;
        this.context = context;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        // The count is the list's current size, so rows added to the shared list appear after
        // notifyDataSetChanged.
        return tSheetVWeekViewListDatas.size();    }

    @Override
    public Object getItem(int Position) {

        // Returns the position, not the day entry.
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
            myView = inflater.inflate(R.layout.style_ts_week_view_item, null);

            holder = new ViewHolder();


            holder.txtWeekName = (TextView) myView.findViewById(R.id.txtWeekName);
            holder.txtHours = (TextView) myView.findViewById(R.id.txtHours);
            holder.txtTravel = (TextView) myView.findViewById(R.id.txtTravel);
            holder.txtMiles = (TextView) myView.findViewById(R.id.txtMiles);
            holder.txtMark = (TextView) myView.findViewById(R.id.txtMark);

            holder.row = (LinearLayout) myView.findViewById(R.id.row);

            // The holder is stored under the layout id key, so the plain tag below can carry the
            // position.
            myView.setTag(R.layout.style_ts_week_view_item, holder);
        } else {

            holder = (ViewHolder) myView.getTag(R.layout.style_ts_week_view_item);

        }
        // Positions are rewritten on each call because a recycled row may have shown another day.
        myView.setTag(Position);
        holder.row.setTag(Position);

        TSheetVWeekViewListData tSheetVWeekViewListData = tSheetVWeekViewListDatas.get(Position);

        // The typeface is set in both branches, otherwise a recycled row that last showed the
        // totals would stay bold; the mark view is left out of this styling.
        if(tSheetVWeekViewListData.getDayName().trim().equals("Totals"))
        {
            holder.txtWeekName.setTypeface(null, Typeface.BOLD);
            holder.txtHours.setTypeface(null, Typeface.BOLD);
            holder.txtTravel.setTypeface(null, Typeface.BOLD);
            holder.txtMiles.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            holder.txtWeekName.setTypeface(null, Typeface.NORMAL);
            holder.txtHours.setTypeface(null, Typeface.NORMAL);
            holder.txtTravel.setTypeface(null, Typeface.NORMAL);
            holder.txtMiles.setTypeface(null, Typeface.NORMAL);
        }
        holder.txtWeekName.setText(tSheetVWeekViewListData.getDayName().trim());
        holder.txtHours.setText(tSheetVWeekViewListData.getHours());
        holder.txtTravel.setText(tSheetVWeekViewListData.getTravel());
        holder.txtMiles.setText(tSheetVWeekViewListData.getMiles());

        // The null check comes first, so a missing flag counts as no error. Both branches set the
        // background and the mark's visibility because rows are recycled. INVISIBLE, unlike GONE,
        // keeps the mark's space in the layout, so the row's layout is the same with or without
        // it.
        if(tSheetVWeekViewListData.getIsError()!= null && tSheetVWeekViewListData.getIsError().trim().equals("1"))
        {
            holder.row.setBackgroundResource(R.drawable.square_yellow_edittext);
            holder.txtMark.setVisibility(View.VISIBLE);
        }
        else {
            holder.row.setBackgroundResource(R.drawable.square_edittext);
            holder.txtMark.setVisibility(View.INVISIBLE);
        }
        holder.row.setOnClickListener(new View.OnClickListener()
                                         {
                                             @Override
                                             public void onClick(View v) {
                                                 int pos = Integer.parseInt(v.getTag().toString());
                                                 // The totals row is skipped, so only real day rows
                                                 // open the day view.
                                                 if(!tSheetVWeekViewListDatas.get(pos).getDayName().trim().equals("Totals"))
                                                 {
                                                     // FLAG_ACTIVITY_CLEAR_TOP means that if a
                                                     // TimesheetDayView is already in the task, the
                                                     // activities above it are closed instead of another
                                                     // day view being stacked on top.
                                                     Intent intent = new Intent(context, TimesheetDayView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                     Bundle bundle = new Bundle();
                                                     // The whole day entry is passed as a serializable
                                                     // extra under the key "DayDetails".
                                                     bundle.putSerializable("DayDetails", tSheetVWeekViewListDatas.get(pos));
                                                     intent.putExtras(bundle);
                                                     activity.startActivity(intent);
                                                 }

                                             }
            }
        );

        return  myView;
    }


    /**
     * Caches the row's four text views, the error mark and the clickable container.
     */
    class ViewHolder
    {
        TextView txtWeekName;
        TextView txtHours;
        TextView txtTravel;
        TextView txtMiles;
        TextView txtMark;
        LinearLayout row;
    }
}
