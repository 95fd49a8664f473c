/*
 * Downloads one user's timesheet data from the server's data.php API and passes each JSON reply to
 * TSheetDSetDataToLocal for storage. The constructors read the base URL, user id and token once.
 * Every get method then builds a URL from them, adds filter pairs, calls JSONParser.getJSONFromUrl
 * and returns the storage result, or false when the reply is null or a call throws. The holiday,
 * timesheet, job line and hours calls filter by the Monday of vWeekDetail, so they need the
 * three-argument constructor. getTSheetModules reports through a callback instead of a return
 * value.
 */
package uk.co.torderex.tsheet.Dao;

import android.app.Activity;
import android.content.Context;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;

public class TSheetDownloadDataFromServer {
    private TSheetVWeekDetail vWeekDetail;
    private Activity activity;
    private Context context;
    private String baseUrl;
    private String userId,tokan;
    /**
     * Shared by all get methods and overwritten by each call, so it only ever holds the most
     * recent reply.
     */
    JSONObject jsonAuth = null;

    /**
     * vWeekDetail supplies the Monday date that the week-filtered downloads send.
     */
    public TSheetDownloadDataFromServer(Activity activity, Context context, TSheetVWeekDetail vWeekDetail) {
        this.activity = activity;
        this.context = context;
        this.vWeekDetail= vWeekDetail;
        MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrl(context);
        userId = myClass.getUserId(context);
        tokan = MyClass.getToken(context);
    }

    /**
     * Leaves vWeekDetail null. A week-filtered method called on such an instance throws a
     * NullPointerException inside its try and returns false, while getTSheetJobInfo and
     * getTSheetModules still work.
     */
    public TSheetDownloadDataFromServer(Context context) {
        this.context = context;
        MyClass myClass = new MyClass();
        baseUrl = myClass.getBaseUrl(context);
        userId = myClass.getUserId(context);
        tokan = MyClass.getToken(context);
    }

    /**
     * Requests the user's holidays in the selected week and year, excluding those whose stt is N
     * or C, then stores them.
     */
    public boolean getTSheetHoliday(){
        boolean isSuccess=false;
        try {
            String finalUrl = baseUrl+ "/api/data.php?s=api&t=holiday&q=get&token=" + tokan + "&uid=" + userId  ;
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filter[uid]", userId));
            // The indexed keys send two values under "stt not", so both statuses are excluded
            // rather than the second replacing the first.
            nvps.add(new BasicNameValuePair("filter[stt not][0]", "N"));
            nvps.add(new BasicNameValuePair("filter[stt not][1]", "C"));
            nvps.add(new BasicNameValuePair("filterType", "and"));
            // The keys apply week(hdate,3) and year(hdate) on the server side, and the values
            // apply the same functions to the Monday date formatted by getCallFormateDate, so a
            // holiday matches when its week number and year equal those of that Monday.
            nvps.add(new BasicNameValuePair("filter[week(hdate,3)]", "week('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "',3)"));
            nvps.add(new BasicNameValuePair("filter[year(hdate)]", "year('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "')"));

            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);
            try {
                // A null reply stores nothing and returns false; a non-null one returns whatever
                // setHoliday reports.
                if (jsonAuth != null) {
                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    isSuccess= tSheetDDownloadData.setHoliday(context,jsonAuth);
                } else {
                    isSuccess= false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isSuccess= false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Unlike holidays, this filters on the stored wk and yr columns and on eid equal to the user
     * id.
     */
    public boolean getTSheetTimesheet(){
        boolean isSuccess=false;
        try {
            String finalUrl = baseUrl+ "/api/data.php?s=api&t=timesheet&q=get&token=" + tokan + "&uid=" + userId  ;
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filter[eid]", userId));
            nvps.add(new BasicNameValuePair("filterType", "and"));
            // Here and in the other filters, week() gets a second argument of 3: weeks start on
            // Monday, as the selected week does.
            nvps.add(new BasicNameValuePair("filter[wk]", "week('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "',3)"));
            nvps.add(new BasicNameValuePair("filter[yr]", "year('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "')"));

            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);
            try {
                if (jsonAuth != null) {
                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    isSuccess= tSheetDDownloadData.setTimesheet(context,jsonAuth);
                } else {
                    isSuccess= false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isSuccess= false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Requests the user's job lines whose tstamp falls in the selected week and year.
     */
    public boolean getTSheetJobLines(){
        boolean isSuccess=false;
        try {
            String finalUrl = baseUrl+ "/api/data.php?s=api&t=job_line&q=get&token=" + tokan + "&uid=" + userId  ;
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filter[eid]", userId));
            nvps.add(new BasicNameValuePair("filterType", "and"));
            nvps.add(new BasicNameValuePair("filter[week(tstamp,3)]", "week('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "',3)"));
            nvps.add(new BasicNameValuePair("filter[year(tstamp)]", "year('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "')"));
            // Only lines whose hours plus travel exceed zero are sent, so zero-time entries never
            // reach tsheet_job_lines.
            nvps.add(new BasicNameValuePair("filter[(hours + travel) >]", "0.000"));

            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);
            try {
                if (jsonAuth != null) {
                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    isSuccess= tSheetDDownloadData.setJobLines(context,jsonAuth);
                } else {
                    isSuccess= false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isSuccess= false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Requests the daily hour rows for the user's selected week, filtered on the wk and yr columns
     * like the timesheet header.
     */
    public boolean getTSheetTimesheetHours(){
        boolean isSuccess=false;
        try {
            String finalUrl = baseUrl+ "/api/data.php?s=api&t=timesheet_hour&q=get&token=" + tokan + "&uid=" + userId  ;
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filter[eid]", userId));
            nvps.add(new BasicNameValuePair("filterType", "and"));
            nvps.add(new BasicNameValuePair("filter[wk]", "week('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "',3)"));
            nvps.add(new BasicNameValuePair("filter[yr]", "year('" + MyClass.getCallFormateDate(vWeekDetail.getMondayOfWeek().trim()) + "')"));

            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);
            try {
                if (jsonAuth != null) {
                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    isSuccess= tSheetDDownloadData.setHours(context,jsonAuth);
                } else {
                    isSuccess= false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isSuccess= false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Does not use vWeekDetail, so it works with either constructor. A null jid throws at trim and
     * returns false.
     */
    public boolean getTSheetJobInfo(String jid){
        boolean isSuccess=false;
        try {
            String finalUrl = baseUrl+ "/api/data.php?s=api&t=job&q=get&token=" + tokan + "&uid=" + userId  ;
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filter[jid]", jid.trim()));
            nvps.add(new BasicNameValuePair("filterType", "and"));
            // The select list limits the reply to the four columns that setJobInfo stores.
            nvps.add(new BasicNameValuePair("select[0]", "jid"));
            nvps.add(new BasicNameValuePair("select[1]", "description"));
            nvps.add(new BasicNameValuePair("select[2]", "customer_name"));
            nvps.add(new BasicNameValuePair("select[3]", "cid"));

            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);
            try {
                if (jsonAuth != null) {
                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    isSuccess= tSheetDDownloadData.setJobInfo(context,jsonAuth);
                } else {
                    isSuccess= false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isSuccess= false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Without a connection it shows a dialog and returns without calling onDownloadData, and an
     * exception from the connectivity check or the request also skips the callback. Otherwise the
     * callback receives the setModule result, or false for a null reply or a failure while
     * storing.
     */
    public void getTSheetModules(final OnDownloadDataComplete onDownloadDataComplete){
        try {
            if (!ConnectivityDetector.isConnectingToInternet(context)) {
                DialogueManager.showDialogue(context, "Internet connection is not available.");
                return;
            }

            String finalUrl = baseUrl + "/api/data.php?s=api&t=input&q=session&token=" + tokan
                    + "&key=install/mod&uid=" + userId;
            // No form parameters are sent; everything the request carries is in the URL.
            jsonAuth = JSONParser.getJSONFromUrl(finalUrl, null);
            try {
                if (jsonAuth != null) {

                    TSheetDSetDataToLocal tSheetDDownloadData=new TSheetDSetDataToLocal();
                    onDownloadDataComplete.onDownloadData(tSheetDDownloadData.setModule(context,jsonAuth));
                } else {
                    onDownloadDataComplete.onDownloadData(false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                onDownloadDataComplete.onDownloadData(false);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
