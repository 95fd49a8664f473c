/*
 * Pairs a list of week strings with a list of week detail objects and does not check that they
 * line up.
 */
package uk.co.torderex.tsheet.Model;

import java.util.ArrayList;

public class TSheetVWeek {

    /**
     * The setters keep the caller's list reference and the getters return that same list, so it is
     * shared rather than copied.
     */
    ArrayList<String> arrWeekList ;
    ArrayList<TSheetVWeekDetail> tSheetVWeekDetails;

    public ArrayList<String> getArrWeekList() {
        return arrWeekList;
    }

    public void setArrWeekList(ArrayList<String> arrWeekList) {
        this.arrWeekList = arrWeekList;
    }

    public ArrayList<TSheetVWeekDetail> gettSheetVWeekDetails() {
        return tSheetVWeekDetails;
    }

    public void settSheetVWeekDetails(ArrayList<TSheetVWeekDetail> tSheetVWeekDetails) {
        this.tSheetVWeekDetails = tSheetVWeekDetails;
    }
}
