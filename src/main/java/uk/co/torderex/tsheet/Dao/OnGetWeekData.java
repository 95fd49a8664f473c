/*
 * Contract for reading timesheet data from local storage: the week list, the current week's
 * position, job picker data, lock status, per-week and per-day list rows, holidays, daily hours,
 * and finding a week from a day date. setWeekDayListData reports success as a boolean. The others
 * return model objects or lists built from the stored tables.
 */
package uk.co.torderex.tsheet.Dao;

import android.content.Context;

import java.util.ArrayList;

import uk.co.torderex.tsheet.Model.TSheetVDayView;
import uk.co.torderex.tsheet.Model.TSheetVHoliday;
import uk.co.torderex.tsheet.Model.TSheetVHoursForDay;
import uk.co.torderex.tsheet.Model.TSheetVJobSpnrData;
import uk.co.torderex.tsheet.Model.TSheetVWeek;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

/**
 * Local-data queries behind the timesheet views. Weeks are identified by week number and year;
 * isLocked takes both as strings.
 */
public interface OnGetWeekData {
    public TSheetVWeek getWeekList(Context context);

    /**
     * Looks for the current week within a week list that getWeekList already produced.
     */
    public int getCurrentWeekPosition(Context context, TSheetVWeek tSheetVWeek);

    public TSheetVJobSpnrData getJobList(Context context, String jid);

    public boolean isLocked(Context context, String weekNo, String year);

    public ArrayList<TSheetVWeekViewListData> getWeekDayListData(Context context, TSheetVWeekDetail vWeekDetail);


    public ArrayList<TSheetVHoliday> getHolidayList(Context context, String dayDate);

    /**
     * Rebuilds the stored rows for one week rather than returning them. getWeekDayListData reads
     * them.
     */
    public boolean setWeekDayListData(Context context, TSheetVWeekDetail vWeekDetail);

    public ArrayList<TSheetVDayView> getDayViewListData(Context context, String dayDate, int updated);

    public TSheetVHoursForDay getHourDataForDay(Context context, String day, String week, String year);


    public TSheetVWeekDetail getWeekYearFromDayDate(Context context, String dayDate);
}
