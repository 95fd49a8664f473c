/*
 * Fills a list with one row per day-view timesheet entry, showing its job id, customer,
 * description and three values, and opens the job edit screen when a row is tapped. getView
 * inflates a row or reuses one and keeps the row's child views in a ViewHolder stored under a
 * keyed tag. It writes the row's position into the plain tags, and the click handler reads that
 * tag back to pick the entry it sends on. The constructor stores the caller's list reference, so
 * the adapter and the caller share the same list.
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

import uk.co.torderex.R;
import uk.co.torderex.TimesheetEditJobView;
import uk.co.torderex.tsheet.Model.TSheetVDayView;

public class TSheetDayViewAdapter extends BaseAdapter{

    Context context;
    Activity activity;
    private ArrayList<TSheetVDayView> tSheetVDayViews;

    public TSheetDayViewAdapter(Activity activity,Context context,ArrayList<TSheetVDayView> tSheetVDayViews)
    {
        this.tSheetVDayViews = tSheetVDayViews;
        this.context = context;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return tSheetVDayViews.size();    }

    @Override
    public Object getItem(int Position) {

        // Returns the position itself, not the entry, so callers that need the entry must index
        // the list.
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
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once.
        if(myView==null)
        {

            LayoutInflater inflater = LayoutInflater.from(context);
            myView = inflater.inflate(R.layout.style_ts_day_view, null);

            holder = new ViewHolder();


            holder.txtCid = (TextView) myView.findViewById(R.id.txtCid);
            holder.txtCustomer = (TextView) myView.findViewById(R.id.txtCustomer);
            holder.txtDescr = (TextView) myView.findViewById(R.id.txtDescr);
            holder.txtH = (TextView) myView.findViewById(R.id.txtH);
            holder.txtT = (TextView) myView.findViewById(R.id.txtT);
            holder.txtM = (TextView) myView.findViewById(R.id.txtM);

            holder.row = (LinearLayout) myView.findViewById(R.id.row);

            // The holder is stored under the layout resource id as its key, so the plain tag set
            // below can hold the position without overwriting the holder.
            myView.setTag(R.layout.style_ts_day_view, holder);
        } else {

            holder = (ViewHolder) myView.getTag(R.layout.style_ts_day_view);

        }
        // Both position tags are rewritten on every call because a recycled row may last have
        // shown a different entry; the click handler relies on the row's tag.
        myView.setTag(Position);
        holder.row.setTag(Position);

        TSheetVDayView tSheetVDayView = tSheetVDayViews.get(Position);

        holder.txtCid.setText(tSheetVDayView.getJid());
        holder.txtCustomer.setText(tSheetVDayView.getCustName());

        // A description that reads as the text "null" after trimming is shown as blank.
        if (!tSheetVDayView.getJob_description().trim().equals("null")) {
            holder.txtDescr.setText(tSheetVDayView.getJob_description().trim());
        } else {
            holder.txtDescr.setText("");
        }
        // String concatenation turns each value into text, so setText always receives a
        // CharSequence whatever the value's type.
        holder.txtH.setText(""+ tSheetVDayView.getValueH());
        holder.txtT.setText(""+ tSheetVDayView.getValueT());
        holder.txtM.setText(""+ tSheetVDayView.getValueM());

        holder.row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The position comes from the tapped row's tag, which getView keeps current, not
                // from the captured Position argument.
                int pos = Integer.parseInt(v.getTag().toString());
                Intent intent = new Intent(context, TimesheetEditJobView.class);
                Bundle bundle = new Bundle();
                // The entry is passed to the edit screen as a serializable extra under the key
                // "TSheetVDayView".
                bundle.putSerializable("TSheetVDayView",tSheetVDayViews.get(pos));
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
        );

        return  myView;
    }


    /**
     * Caches a row's child views so findViewById runs only when that row is first inflated.
     */
    class ViewHolder
    {
        TextView txtCid;
        TextView txtCustomer;
        TextView txtDescr;
        TextView txtH;
        TextView txtT;
        TextView txtM;
        LinearLayout row;
    }
}
