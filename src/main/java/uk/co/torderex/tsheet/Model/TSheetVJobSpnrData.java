/*
 * Holds a list of job strings, a selected index and a list of job info objects for a selection
 * control, with no logic tying the three together.
 */
package uk.co.torderex.tsheet.Model;

import java.util.ArrayList;

public class TSheetVJobSpnrData {

    ArrayList<String> arrJobs;
    /**
     * Defaults to 0, and it is never checked against the size of arrJobs.
     */
    int selectPos;
    ArrayList<TSheetVJobInfo> tSheetVJobInfos;

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public ArrayList<TSheetVJobInfo> gettSheetVJobInfos() {
        return tSheetVJobInfos;
    }

    public void settSheetVJobInfos(ArrayList<TSheetVJobInfo> tSheetVJobInfos) {
        this.tSheetVJobInfos = tSheetVJobInfos;
    }

    public ArrayList<String> getArrJobs() {
        return arrJobs;
    }

    public void setArrJobs(ArrayList<String> arrJobs) {
        this.arrJobs = arrJobs;
    }

    public int getSelectPos() {
        return selectPos;
    }

    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }
}
