/*
 * Supplies a ViewPager with one page per week, each page holding a ListView of that week's day
 * rows. instantiateItem loads the week's rows from local data through TSheetDGetDataFromLocal and
 * wraps them in a TSheetWeekViewListAdapter. It registers both the row list and the adapter in the
 * maps of the static TimesheetWeekView.timesheetWeekView under a week-and-year key. It then calls
 * setWeekDayListData for the same week and asks that adapter to refresh. The shared maps let other
 * code reach a page's rows and adapter by week. destroyItem only detaches the page view and leaves
 * the map entries in place.
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.torderex.R;
import uk.co.torderex.TimesheetWeekView;
import uk.co.torderex.tsheet.Dao.TSheetDGetDataFromLocal;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

public class TSheetWeekViewPagerAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Context context;
    Activity activity;
    private ArrayList<TSheetVWeekDetail> tSheetVWeekDetails;

    public TSheetWeekViewPagerAdapter(Context context,Activity activity,ArrayList<TSheetVWeekDetail> tSheetVWeekDetails)
    {
        this.context = context;
        this.activity = activity;
        this.tSheetVWeekDetails = tSheetVWeekDetails;

    }
    @Override
    public int getCount() {
        return tSheetVWeekDetails.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page object, so an identity
        // check pairs a page with its view; the cast assumes the page layout's root is a
        // LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container is passed for layout parameters but attachToRoot is false, because the
        // view is added to the pager explicitly further down.
        View itemView = inflater.inflate(R.layout.style_ts_week_view_list, container,
                false);

        ListView lstData = (ListView) itemView.findViewById(R.id.lstData);

        TSheetDGetDataFromLocal getDataFromLocal = new TSheetDGetDataFromLocal();
        final ArrayList<TSheetVWeekViewListData> tSheetVWeekViewListDatas = getDataFromLocal.getWeekDayListData(context, tSheetVWeekDetails.get(position));
        try
        {
            final TSheetWeekViewListAdapter tSheetWeekViewListAdapter = new TSheetWeekViewListAdapter(activity, context, tSheetVWeekViewListDatas);
            // The key is the week, a hyphen and the year, trimmed before use; the second block
            // rebuilds the same key to find this adapter again.
            String key = tSheetVWeekDetails.get(position).getWeek() + "-" + tSheetVWeekDetails.get(position).getYear();
            // This needs TimesheetWeekView.timesheetWeekView to be set before the pager builds
            // pages. If it is not, the exception is caught before setAdapter, and the page shows
            // an empty list.
            TimesheetWeekView.timesheetWeekView.allListArr.put(key.trim(), tSheetVWeekViewListDatas);
            TimesheetWeekView.timesheetWeekView.allListAdapter.put(key.trim(), tSheetWeekViewListAdapter);
            lstData.setAdapter(tSheetWeekViewListAdapter);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            TSheetDGetDataFromLocal dGetDataFromLocal = new TSheetDGetDataFromLocal();
            // setWeekDayListData runs after the list is attached, and then the adapter registered
            // under the same key is told its data changed, so the ListView redraws its rows. If no
            // adapter is found under the key, the exception is caught and the page stays as it is.
            dGetDataFromLocal.setWeekDayListData(context,tSheetVWeekDetails.get(position));
            String key = tSheetVWeekDetails.get(position).getWeek() + "-" +tSheetVWeekDetails.get(position).getYear();
            TimesheetWeekView.timesheetWeekView.allListAdapter.get(key.trim()).notifyDataSetChanged();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Add the week page to the ViewPager
        ((ViewPager) container).addView(itemView);

        // The returned view is the page's key object, which isViewFromObject and destroyItem
        // receive back.
        return itemView;
    }

    /**
     * Only the view is detached; the list and adapter stored in TimesheetWeekView's maps for this
     * week are not removed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the week page from the ViewPager
        ((ViewPager) container).removeView((LinearLayout) object);

    }


}
