/*
 * Reads timesheet data from the local SQLite database opened through OpenHelper.getDataHelper and
 * turns it into view models for week, day, job and holiday screens. getWeekList builds parallel
 * lists of week labels and week details, and getCurrentWeekPosition returns an index into those
 * lists. getWeekDayListData builds one row per day of a week plus a trailing "Totals" row, all
 * zeroed. setWeekDayListData later fills those rows in place from job lines and checks each day
 * against the HH:mm result of getHourDataForDay. Most methods catch any exception, print it and
 * return whatever they had built, so callers get partial or default objects rather than errors.
 */
package uk.co.torderex.tsheet.Dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.torderex.TimesheetWeekView;
import uk.co.torderex.tsheet.Model.TSheetVDayView;
import uk.co.torderex.tsheet.Model.TSheetVHoliday;
import uk.co.torderex.tsheet.Model.TSheetVHoursForDay;
import uk.co.torderex.tsheet.Model.TSheetVJobInfo;
import uk.co.torderex.tsheet.Model.TSheetVJobSpnrData;
import uk.co.torderex.tsheet.Model.TSheetVWeek;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

/**
 * Has no fields. Each method reopens the database handle and works only from its arguments and the
 * tables, except setWeekDayListData, which also reads the map held by
 * TimesheetWeekView.timesheetWeekView.
 */
public class TSheetDGetDataFromLocal implements OnGetWeekData {


    /**
     * Builds one label and one detail per TimesheetDay row flagged selectWeek='1', ordered
     * numerically by year and then week. Index i in the label list and index i in the detail list
     * describe the same week, and getCurrentWeekPosition returns an index into them.
     */
    @Override
    public TSheetVWeek getWeekList(Context context) {


        ArrayList<String> arrWeekList = null;
        ArrayList<TSheetVWeekDetail> tSheetVWeekDetails = null;
        TSheetVWeekDetail tSheetVWeekDetail = null;

        TSheetVWeek tSheetVWeek = new TSheetVWeek();

        try {

            arrWeekList = new ArrayList<>();
            tSheetVWeekDetails = new ArrayList<>();

            SQLiteDatabase db2 = OpenHelper.getDataHelper(context);


            String query2 = "SELECT week,year,weekStartDate,weekEndDate FROM TimesheetDay where selectWeek='1' Order by CAST(year as int) ASC, CAST(week as int) ASC";
            Cursor cursor2 = db2.rawQuery(query2, null);

            if (cursor2.getCount() > 0) {

                cursor2.moveToFirst();

                do {

                    // The label uses the week number (column 0), start date (column 2) and end
                    // date (column 3); the year in column 1 is not shown.
                    arrWeekList.add("Week " + cursor2.getString(0) + " - " + cursor2.getString(2) + " - " + cursor2.getString(3));


                    tSheetVWeekDetail = new TSheetVWeekDetail();
                    tSheetVWeekDetail.setWeek(cursor2.getString(0));
                    tSheetVWeekDetail.setYear(cursor2.getString(1));
                    tSheetVWeekDetail.setWeekStartDate(cursor2.getString(2));
                    tSheetVWeekDetail.setWeekEndDate(cursor2.getString(3));


                    try {

                        // Finds the date of that week's Monday row. When the week has no Monday
                        // row, the week start date is used instead.
                        String query = "SELECT dayDate FROM TimesheetDay where week=? AND year=? AND dayName='Monday'";
                        Cursor cursor = db2.rawQuery(query, new String[]{cursor2.getString(0).trim(), cursor2.getString(1).trim()});

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            tSheetVWeekDetail.setMondayOfWeek(cursor.getString(0));
                        } else {
                            tSheetVWeekDetail.setMondayOfWeek(cursor2.getString(2));
                        }


                        cursor.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // A week counts as having a timesheet when tsheet_status has any row for its
                    // wk and yr, the same test isLocked makes.
                    try {

                        String itHasTimeSheet = "0";

                        // getYear is already a String, so String.valueOf leaves it unchanged;
                        // unlike the week it is not trimmed here.
                        Cursor cursor3 = db2.rawQuery("Select * from tsheet_status where wk=? AND yr=?", new String[]{tSheetVWeekDetail.getWeek().trim(), String.valueOf(tSheetVWeekDetail.getYear())});
                        if (cursor3.getCount() > 0) {
                            itHasTimeSheet = "1";
                        }
                        cursor3.close();

                        tSheetVWeekDetail.setItHasTimeSheet(itHasTimeSheet);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    tSheetVWeekDetails.add(tSheetVWeekDetail);


                } while (cursor2.moveToNext());


            }


            // Reached only when the whole loop finished. An exception in the outer try skips these
            // setters.
            tSheetVWeek.setArrWeekList(arrWeekList);
            tSheetVWeek.settSheetVWeekDetails(tSheetVWeekDetails);

            cursor2.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return tSheetVWeek;
    }


    /**
     * Returns the list position of the week that contains the date MyClass.getCurrDate returns. It
     * falls back to 0, the first week, when that date has no TimesheetDay row, when no detail
     * matches, or on any error, so 0 does not prove a match.
     */
    @Override
    public int getCurrentWeekPosition(Context context, TSheetVWeek tSheetVWeek) {

        int weekpos = 0;

        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String query = "SELECT week, year FROM TimesheetDay where dayDate=?";
            Cursor cursor = db.rawQuery(query, new String[]{MyClass.getCurrDate().trim()});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                // Only the first TimesheetDay row for the date is used.
                String weekNo = cursor.getString(0).trim();
                String year = cursor.getString(1).trim();


                // The loop does not break, so if several details share the same week and year the
                // last one wins.
                for (int i = 0; i < tSheetVWeek.gettSheetVWeekDetails().size(); i++) {
                    if (tSheetVWeek.gettSheetVWeekDetails().get(i).getWeek().trim().equals(weekNo) && tSheetVWeek.gettSheetVWeekDetails().get(i).getYear().trim().equals(year)) {
                        weekpos = i;
                    }

                }

            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


        return weekpos;

    }

    /**
     * Builds the skeleton of a week view: one entry per TimesheetDay row for the given week and
     * year, with hours, travel and miles set to "0" and isError "0", then a final "Totals" entry.
     * The query has no ORDER BY, so days come in whatever order SQLite returns them.
     * setWeekDayListData relies on the totals entry being last.
     */
    @Override
    public ArrayList<TSheetVWeekViewListData> getWeekDayListData(Context context, TSheetVWeekDetail tSheetVWeekDetail) {


        TSheetVWeekViewListData sheetVWeekViewListData = null;
        ArrayList<TSheetVWeekViewListData> datas = new ArrayList<>();

        double valueH = 0.0;
        double valueT = 0.0;
        double valueM = 0.0;

        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String query = "SELECT dayDate, day FROM TimesheetDay where week=? AND year=?";
            Cursor cursor = db.rawQuery(query, new String[]{tSheetVWeekDetail.getWeek().trim(), tSheetVWeekDetail.getYear().trim()});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    sheetVWeekViewListData = new TSheetVWeekViewListData();

                    sheetVWeekViewListData.setDayDate(cursor.getString(0));
                    sheetVWeekViewListData.setDayNumber(cursor.getString(1));
                    // The day name is worked out from the date by MyClass.getWeekDayName and is
                    // not read from the table.
                    sheetVWeekViewListData.setDayName(MyClass.getWeekDayName(cursor.getString(0).trim()));
                    sheetVWeekViewListData.setWeekNumber(tSheetVWeekDetail.getWeek().trim());
                    sheetVWeekViewListData.setYear(tSheetVWeekDetail.getYear().trim());
                    sheetVWeekViewListData.setHours("0");
                    sheetVWeekViewListData.setIsError("0");
                    sheetVWeekViewListData.setMiles("0");
                    sheetVWeekViewListData.setTravel("0");

                    datas.add(sheetVWeekViewListData);


                } while (cursor.moveToNext());


            }

            cursor.close();


            // Every day entry was just set to "0", so these sums always give 0.0 and the totals
            // row starts as "0.0" for each of its three values.
            for (int i = 0; i < datas.size(); i++) {

                valueH = valueH + Double.parseDouble(datas.get(i).getHours());
                valueT = valueT + Double.parseDouble(datas.get(i).getTravel());
                valueM = valueM + Double.parseDouble(datas.get(i).getMiles());

            }


            // The totals row has an empty date and day number. Anything that later looks up hours
            // by day number for this row gets no match.
            sheetVWeekViewListData = new TSheetVWeekViewListData();

            sheetVWeekViewListData.setDayDate("");
            sheetVWeekViewListData.setDayNumber("");
            sheetVWeekViewListData.setDayName("Totals");
            sheetVWeekViewListData.setHours(String.valueOf(valueH));
            sheetVWeekViewListData.setIsError("0");
            sheetVWeekViewListData.setMiles(String.valueOf(valueM));
            sheetVWeekViewListData.setTravel(String.valueOf(valueT));
            sheetVWeekViewListData.setWeekNumber(tSheetVWeekDetail.getWeek().trim());
            sheetVWeekViewListData.setYear(tSheetVWeekDetail.getYear().trim());


            // If the day query throws, this line is never reached and the list comes back without
            // a totals row.
            datas.add(sheetVWeekViewListData);


        } catch (Exception e) {
            e.printStackTrace();
        }


        return datas;

    }


    /**
     * Fills in, in place, the day entries that getWeekDayListData built and that were stored in
     * TimesheetWeekView.timesheetWeekView.allListArr under the key "week-year". That list must be
     * stored there before this call. It returns true only when every day and the totals row were
     * updated. On failure, days already handled keep their new values and the totals keep their
     * old ones.
     */
    @Override
    public boolean setWeekDayListData(Context context, TSheetVWeekDetail tSheetVWeekDetail) {

        boolean isSuccess = false;

        // Only the whole key is trimmed below, so week and year must already be free of spaces to
        // match the stored key, for example "12-2024".
        String key = tSheetVWeekDetail.getWeek() + "-" + tSheetVWeekDetail.getYear();

        // A key with no stored list gives null here. The size() call inside the try then throws,
        // and the method returns false.
        ArrayList<TSheetVWeekViewListData> tSheetVWeekViewListDatas = TimesheetWeekView.timesheetWeekView.allListArr.get(key.trim());


        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            // The last entry is the totals row, filled in below
            for (int i = 0; i < tSheetVWeekViewListDatas.size() - 1; i++) {

                TSheetVWeekViewListData sheetVWeekViewListData = tSheetVWeekViewListDatas.get(i);

                double valueH = 0.0;
                double valueT = 0.0;
                double valueM = 0.0;

                String query = "SELECT hours, travel, miles FROM tsheet_job_lines where tstamp LIKE ? AND isDelete!='1'";
                // Matches any job line whose tstamp contains the date in the form
                // MyClass.getCallFormateDate produces, so a job line can hold a longer timestamp
                // around that date. Lines with isDelete='1' are left out.
                Cursor cursor = db.rawQuery(query, new String[]{"%" + MyClass.getCallFormateDate(sheetVWeekViewListData.getDayDate().trim()) + "%"});

                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    do {


                        // Empty hours, travel or miles count as zero, as in the day view. Any
                        // other unparsable value ends the whole method through the outer catch, and
                        // isSuccess stays false.
                        valueH = valueH + (cursor.getString(0).trim().equals("") ? 0.0 : Double.parseDouble(cursor.getString(0).trim()));
                        valueT = valueT + (cursor.getString(1).trim().equals("") ? 0.0 : Double.parseDouble(cursor.getString(1).trim()));
                        valueM = valueM + (cursor.getString(2).trim().equals("") ? 0.0 : Double.parseDouble(cursor.getString(2).trim()));


                    } while (cursor.moveToNext());


                }

                cursor.close();


                // These sums overwrite the entry's values even when the day has no job lines, in
                // which case they become "0.0".
                sheetVWeekViewListData.setHours(String.valueOf(valueH));
                sheetVWeekViewListData.setTravel(String.valueOf(valueT));
                sheetVWeekViewListData.setMiles(String.valueOf(valueM));


                try {
                    TSheetVHoursForDay tSheetVHoursForDay = getHourDataForDay(context, sheetVWeekViewListData.getDayNumber().trim(), sheetVWeekViewListData.getWeekNumber().trim(), sheetVWeekViewListData.getYear().trim());

                    // Days without a tsheet_hours row are never flagged, whatever their job lines
                    // hold.
                    if (tSheetVHoursForDay.getIsRecord().trim().equals("1")) {

                        // calDiff has the form H:mm, for example "7:45". With min 45, fMin is
                        // round(4500 / 60.0) = 75, so fDiff is 7.75. Job line hours 7.0 plus
                        // travel 0.75 then match and the day is not flagged. Miles play no part in
                        // the check.
                        String diff = tSheetVHoursForDay.getCalDiff().trim();
                        int hour = Integer.parseInt(diff.split(":")[0].trim());
                        int min = Integer.parseInt(diff.split(":")[1].trim());

                        // Minutes converted to hundredths of an hour
                        int fMin = (int) Math.round((min * 100) / 60.0);
                        // Rounded, so 9:30 gives 9.50, 9:40 gives 9.67 and
                        // 9:05 gives 9.08. Minutes below 6 give a single digit and need the
                        // leading zero to land in the hundredths place.
                        double fDiff = Double.parseDouble(hour + "." + (fMin < 10 ? "0" + fMin : String.valueOf(fMin)));

                        // Compared in hundredths: job line hours plus travel must add up to the
                        // decimal that the HH:mm conversion produces, or the day is flagged "1".
                        if (Math.round(fDiff * 100) == Math.round((valueH + valueT) * 100)) {
                            sheetVWeekViewListData.setIsError("0");
                        } else {
                            sheetVWeekViewListData.setIsError("1");
                        }


                    } else {
                        sheetVWeekViewListData.setIsError("0");
                    }
                } catch (Exception e) {
                    sheetVWeekViewListData.setIsError("0");
                    e.printStackTrace();
                }


            }


            // The totals are summed again from the updated day entries, skipping the last entry,
            // which is the totals row itself.
            double valueH = 0.0;
            double valueT = 0.0;
            double valueM = 0.0;

            for (int i = 0; i < tSheetVWeekViewListDatas.size() - 1; i++) {

                // The day values were all written as String.valueOf of a double above, so they
                // parse back. The totals use the plain sum without rounding.
                valueH = valueH + Double.parseDouble(tSheetVWeekViewListDatas.get(i).getHours());
                valueT = valueT + Double.parseDouble(tSheetVWeekViewListDatas.get(i).getTravel());
                valueM = valueM + Double.parseDouble(tSheetVWeekViewListDatas.get(i).getMiles());

            }


            TSheetVWeekViewListData sheetVWeekViewListData = tSheetVWeekViewListDatas.get(tSheetVWeekViewListDatas.size() - 1);

            sheetVWeekViewListData.setHours(String.valueOf(valueH));
            sheetVWeekViewListData.setMiles(String.valueOf(valueM));
            sheetVWeekViewListData.setTravel(String.valueOf(valueT));


            isSuccess = true;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;


    }

    /**
     * Reads the first tsheet_hours row for the day number, week and year, and returns its start,
     * end and break (each "00:00" when blank) together with calDiff, the worked time minus the
     * break. isRecord is "1" only when a row exists. When the time parsing fails, isRecord stays
     * "1" but calDiff is still "00:00".
     */
    @Override
    public TSheetVHoursForDay getHourDataForDay(Context context, String day, String week, String year) {

        TSheetVHoursForDay hoursForDay = new TSheetVHoursForDay();

        try {


            String valueST = "00:00";
            String valueEN = "00:00";
            String valueBR = "00:00";
            String calDiff = "00:00";

            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String queryHours = "Select st, en, br from tsheet_hours where dy=? AND wk=? AND yr=?";
            Cursor cursorHours = db.rawQuery(queryHours, new String[]{day.trim(), week.trim(), year.trim()});

            if (cursorHours.getCount() > 0) {

                cursorHours.moveToFirst();

                hoursForDay.setIsRecord("1");

                // Blank columns keep their "00:00" default. A null column throws on trim and goes
                // to the outer catch, which skips every setter below.
                if (!cursorHours.getString(0).trim().equals("")) {
                    valueST = cursorHours.getString(0).trim();
                }
                if (!cursorHours.getString(1).trim().equals("")) {
                    valueEN = cursorHours.getString(1).trim();
                }
                if (!cursorHours.getString(2).trim().equals("")) {
                    valueBR = cursorHours.getString(2).trim();
                }


                try {

                    // Both times parse onto the same day, so subtracting the parsed dates gives
                    // the gap in milliseconds.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                    Date d1 = format.parse(valueST);
                    Date d2 = format.parse(valueEN);
                    long diff = d2.getTime() - d1.getTime();
                    // The gap is taken as absolute. An end before the start gives the distance
                    // between the two times, not an overnight span: 22:00 to 06:00 gives 16:00.
                    if (diff < 0) {
                        diff *= -1;
                    }

                    // Splits the millisecond gap into hours and minutes. 08:00 to 17:30 gives
                    // 34,200,000 ms, so Hr is "09" and Mn is "30".
                    long diffMinutes = diff / (60 * 1000) % 60;
                    String Hr = String.valueOf(diff / (60 * 60 * 1000) % 24);
                    String Mn = String.valueOf(diffMinutes);

                    if (Mn.length() == 1) {
                        Mn = "0" + Mn;
                    }
                    if (Hr.length() == 1) {
                        Hr = "0" + Hr;
                    }

                    // Worked time between start and end, minus the break
                    String st_en_diff = Hr + ":" + Mn;
                    // The padded "HH:mm" text is parsed again so the break can be subtracted as a
                    // time. With a break of 00:45, 09:30 minus 00:45 leaves 8 hours 45 minutes.
                    Date d_st_en = format.parse(st_en_diff);

                    Date d_br = format.parse(valueBR);

                    long final_diff = d_st_en.getTime() - d_br.getTime();

                    long FdiffMinutes = final_diff / (60 * 1000) % 60;
                    // Unlike the first step, the hour is not zero-padded, so the example gives
                    // "8:45". setWeekDayListData splits on ":" and accepts either form.
                    String FHr = String.valueOf((final_diff / (60 * 60 * 1000)) % 24);
                    String FMn = String.valueOf(FdiffMinutes);

                    if (FMn.length() == 1) {
                        FMn = "0" + FMn;
                    }

                    calDiff = FHr + ":" + FMn;


                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                // No row means "0", and the "00:00" defaults below are still stored on the result.
                hoursForDay.setIsRecord("0");
            }


            hoursForDay.setStValue(valueST);
            hoursForDay.setEnValue(valueEN);
            hoursForDay.setBrValue(valueBR);
            hoursForDay.setCalDiff(calDiff);


            cursorHours.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return hoursForDay;

    }


    /**
     * Lists the job lines whose tstamp contains the given date, excluding deleted lines and
     * ordered by jid as a number. Each line gets the customer from tsheet_job_information. When
     * updated is 1, the device is online and the jid is not blank, a missing customer is first
     * downloaded from the server. A row that throws, for example on a missing column, is skipped
     * while the rest are still returned.
     */
    @Override
    public ArrayList<TSheetVDayView> getDayViewListData(Context context, String dayDate, int updated) {

        ArrayList<TSheetVDayView> sheetVDayViews = new ArrayList<>();

        try {


            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String query = "SELECT * FROM tsheet_job_lines where tstamp LIKE ? AND isDelete!='1' order by CAST(jid as int)";
            Cursor cursor = db.rawQuery(query, new String[]{"%" + MyClass.getCallFormateDate(dayDate.trim()) + "%"});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    Cursor cursor2 = null;
                    try {

                        TSheetVDayView tSheetVDayView = new TSheetVDayView();

                        tSheetVDayView.setDayDate(dayDate);

                        // Blank hours, miles and travel become "0.00". Any other text is passed
                        // through unchanged, and nothing here checks that it is numeric.
                        String H = cursor.getString(cursor.getColumnIndex("hours")).trim();
                        if (H.equals("")) {
                            tSheetVDayView.setValueH("0.00");
                        } else {
                            tSheetVDayView.setValueH(H);
                        }

                        String M = cursor.getString(cursor.getColumnIndex("miles")).trim();
                        if (M.equals("")) {
                            tSheetVDayView.setValueM("0.00");
                        } else {
                            tSheetVDayView.setValueM(M);
                        }

                        String T = cursor.getString(cursor.getColumnIndex("travel")).trim();
                        if (T.equals("")) {
                            tSheetVDayView.setValueT("0.00");
                        } else {
                            tSheetVDayView.setValueT(T);
                        }

                        tSheetVDayView.setTstamp(cursor.getString(cursor.getColumnIndex("tstamp")).trim());
                        tSheetVDayView.setJobLineId(cursor.getString(cursor.getColumnIndex("id")).trim());
                        tSheetVDayView.setJid(cursor.getString(cursor.getColumnIndex("jid")).trim());
                        tSheetVDayView.setDescr(cursor.getString(cursor.getColumnIndex("description")).trim());
                        tSheetVDayView.setJob_description(cursor.getString(cursor.getColumnIndex("job_description")).trim());


                        String query2 = "SELECT * FROM tsheet_job_information where jid=?";
                        String[] args2 = new String[]{cursor.getString(cursor.getColumnIndex("jid")).trim()};
                        // args2 is kept so the same lookup can be run again after a download.
                        cursor2 = db.rawQuery(query2, args2);

                        if (cursor2.getCount() > 0) {

                            cursor2.moveToFirst();

                            tSheetVDayView.setCustId(cursor2.getString(cursor2.getColumnIndex("cid")).trim());
                            tSheetVDayView.setCustName(cursor2.getString(cursor2.getColumnIndex("customer_name")).trim());

                        } else {

                            if (updated == 1) {

                                if (ConnectivityDetector.isConnectingToInternet(context) && !cursor.getString(cursor.getColumnIndex("jid")).trim().equals("")) {

                                    // Fetch the missing job information, then read it again locally
                                    TSheetDownloadDataFromServer dataFromServer = new TSheetDownloadDataFromServer(context);
                                    // The query is repeated on the next line, and it finds the row
                                    // only if this call has already stored it locally by the time
                                    // it returns.
                                    dataFromServer.getTSheetJobInfo(cursor.getString(cursor.getColumnIndex("jid")).trim());

                                    Cursor cursor3 = db.rawQuery(query2, args2);
                                    try {
                                        // If the job is still missing after the download, custId
                                        // and custName are left unset rather than set to "".
                                        if (cursor3.getCount() > 0) {
                                            cursor3.moveToFirst();

                                            tSheetVDayView.setCustId(cursor3.getString(cursor3.getColumnIndex("cid")).trim());
                                            tSheetVDayView.setCustName(cursor3.getString(cursor3.getColumnIndex("customer_name")).trim());
                                        }
                                    } finally {
                                        cursor3.close();
                                    }

                                } else {
                                    // A blank jid or no connection gives an empty customer without
                                    // contacting the server.
                                    tSheetVDayView.setCustId("");
                                    tSheetVDayView.setCustName("");
                                }

                            } else {
                                tSheetVDayView.setCustId("");
                                tSheetVDayView.setCustName("");
                            }

                        }


                        sheetVDayViews.add(tSheetVDayView);


                        // Closed only after the row is added. When an exception skips this close,
                        // the catch below closes it.
                        cursor2.close();


                    } catch (Exception e) {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());


            }


            cursor.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return sheetVDayViews;

    }


    /**
     * Builds spinner data: a "Select Job" entry at index 0 with an empty TSheetVJobInfo, then one
     * entry per job in both lists at the same index. selectPos is the index of the job whose jid
     * equals the given jid, or 0 for the placeholder when none matches. If anything throws, no
     * list or position is set on the result.
     */
    @Override
    public TSheetVJobSpnrData getJobList(Context context, String jid) {


        TSheetVJobSpnrData jobSpnrData = new TSheetVJobSpnrData();


        int count = 0;
        int selPos = 0;

        try {

            ArrayList<TSheetVJobInfo> sheetVJobInfos = new ArrayList<>();
            ArrayList<String> jobList = new ArrayList<>();

            TSheetVJobInfo sheetVJobInfo1 = new TSheetVJobInfo();
            sheetVJobInfo1.setJid("");
            sheetVJobInfo1.setDescription("");
            sheetVJobInfo1.setCid("");
            sheetVJobInfo1.setCustomer("");

            // The empty placeholder keeps sheetVJobInfos aligned with jobList, so a spinner
            // position can index either list directly.
            sheetVJobInfos.add(sheetVJobInfo1);

            jobList.add("Select Job");


            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            // Merges jobs from the Jobs table (with the customer name from Customers) and from
            // tsheet_job_information. UNION removes only rows identical in all four columns, so a
            // jid with differing details in the two sources shows up twice. The WHERE on C.cid
            // keeps only Jobs rows that have a matching customer.
            String query = "SELECT tbl.jid, tbl.description, tbl.cid, tbl.customer FROM (SELECT J.jid, J.description, J.cid, C.customer FROM Jobs J left join Customers C  where C.cid=J.cid union SELECT T.jid, T.description, T.cid, T.customer_name as customer FROM tsheet_job_information T) tbl order by cast(tbl.jid as int)";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    // count is raised before the add, so it always equals the new entry's index in
                    // both lists. The first job is 1 because of the placeholder.
                    count = count + 1;

                    TSheetVJobInfo sheetVJobInfo = new TSheetVJobInfo();
                    sheetVJobInfo.setJid(cursor.getString(0));
                    sheetVJobInfo.setDescription(cursor.getString(1));
                    sheetVJobInfo.setCid(cursor.getString(2));
                    sheetVJobInfo.setCustomer(cursor.getString(3));

                    sheetVJobInfos.add(sheetVJobInfo);

                    jobList.add(cursor.getString(0).trim() + " - " + cursor.getString(1).trim());


                    // A null jid throws here and ends the method through the catch. With duplicate
                    // jids, the later position wins.
                    if (cursor.getString(0).trim().equals(jid.trim())) {
                        selPos = count;
                    }


                } while (cursor.moveToNext());


            }


            jobSpnrData.setArrJobs(jobList);
            jobSpnrData.setSelectPos(selPos);
            jobSpnrData.settSheetVJobInfos(sheetVJobInfos);

            cursor.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return jobSpnrData;

    }




    /**
     * Returns the undeleted tsheet_holiday rows whose hdate equals the formatted date exactly,
     * ordered by hpid as a number, with every column trimmed into the model.
     */
    @Override
    public ArrayList<TSheetVHoliday> getHolidayList(Context context, String dayDate) {

        ArrayList<TSheetVHoliday> tSheetVHolidays = new ArrayList<>();

        try {


            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String query = "SELECT * FROM tsheet_holiday where hdate=? AND isDelete!='1' order by CAST(hpid as int)";
            Cursor cursor = db.rawQuery(query, new String[]{MyClass.getCallFormateDate(dayDate.trim())});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {


                    TSheetVHoliday sheetVHoliday = new TSheetVHoliday();

                    sheetVHoliday.setA1not(cursor.getString(cursor.getColumnIndex("a1not")).trim());
                    sheetVHoliday.setA2not(cursor.getString(cursor.getColumnIndex("a2not")).trim());
                    sheetVHoliday.setAdded(cursor.getString(cursor.getColumnIndex("added")).trim());
                    sheetVHoliday.setAllday(cursor.getString(cursor.getColumnIndex("allday")).trim());
                    sheetVHoliday.setAppr1(cursor.getString(cursor.getColumnIndex("appr1")).trim());
                    sheetVHoliday.setAppr2(cursor.getString(cursor.getColumnIndex("appr2")).trim());
                    sheetVHoliday.setHdate(cursor.getString(cursor.getColumnIndex("hdate")).trim());
                    sheetVHoliday.setHpid(cursor.getString(cursor.getColumnIndex("hpid")).trim());
                    sheetVHoliday.setHtype(cursor.getString(cursor.getColumnIndex("htype")).trim());
                    sheetVHoliday.setStt(cursor.getString(cursor.getColumnIndex("stt")).trim());
                    sheetVHoliday.setDayDate(dayDate);


                    // isDisable is "1" when stt is "Y", or when both appr1 and appr2 are "Y",
                    // compared without regard to case. Any other mix, such as only one approval,
                    // gives "0".
                    if (cursor.getString(cursor.getColumnIndex("stt")).trim().equalsIgnoreCase("Y")) {
                        sheetVHoliday.setIsDisable("1");
                    } else if (cursor.getString(cursor.getColumnIndex("appr1")).trim().equalsIgnoreCase("Y") && cursor.getString(cursor.getColumnIndex("appr2")).trim().equalsIgnoreCase("Y")) {
                        sheetVHoliday.setIsDisable("1");
                    } else {
                        sheetVHoliday.setIsDisable("0");
                    }


                    tSheetVHolidays.add(sheetVHoliday);


                } while (cursor.moveToNext());


            }


            cursor.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return tSheetVHolidays;

    }


    /**
     * Reports a week as locked when tsheet_status has any row for it. This is the same test that
     * sets itHasTimeSheet in getWeekList. Errors return false.
     */
    @Override
    public boolean isLocked(Context context, String week, String year) {

        boolean isLock = false;

        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            Cursor cursor3 = db.rawQuery("Select * from tsheet_status where wk=? AND yr=?", new String[]{week.trim(), year.trim()});

            if (cursor3.getCount() > 0) {
                isLock = true;
            }

            cursor3.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return isLock;

    }


    /**
     * Returns the week and year of the first TimesheetDay row for the date. When there is no row
     * or the query fails, both fields are left unset on the new TSheetVWeekDetail.
     */
    @Override
    public TSheetVWeekDetail getWeekYearFromDayDate(Context context, String dayDate) {

        TSheetVWeekDetail weekDetail = new TSheetVWeekDetail();

        try {

            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            String query = "SELECT week,year FROM TimesheetDay where dayDate=?";
            Cursor cursor = db.rawQuery(query, new String[]{dayDate.trim()});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                weekDetail.setWeek(cursor.getString(0).trim());
                weekDetail.setYear(cursor.getString(1).trim());


            }


            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


        return weekDetail;

    }


}
