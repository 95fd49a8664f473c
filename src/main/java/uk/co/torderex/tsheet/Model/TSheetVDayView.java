/*
 * Holds one day-view record as plain strings with a getter and setter per field and no logic, so
 * each value comes back exactly as last set, or null if never set.
 */
package uk.co.torderex.tsheet.Model;

import java.io.Serializable;

public class TSheetVDayView implements Serializable {

    /**
     * Fields have package access, so other classes in this package can read or write them directly
     * without going through the accessors.
     */
    String jobLineId;
    String jid;
    /**
     * The day and the timestamp are stored as strings, so their format is whatever the caller puts
     * in; nothing here parses, validates or compares them.
     */
    String dayDate;
    String valueH;
    String valueT;
    String valueM;
    String descr;
    String custId;
    String custName;
    String job_description;
    String tstamp;

    /**
     * Under JavaBeans naming this accessor pair exposes a property called job_description, unlike
     * the camel-case names of the other fields.
     */
    public String getJob_description() {
        return job_description;
    }

    public void setJob_description(String job_description) {
        this.job_description = job_description;
    }

    public String getTstamp() {
        return tstamp;
    }

    public void setTstamp(String tstamp) {
        this.tstamp = tstamp;
    }

    public String getJobLineId() {
        return jobLineId;
    }

    public void setJobLineId(String jobLineId) {
        this.jobLineId = jobLineId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getDayDate() {
        return dayDate;
    }

    public void setDayDate(String dayDate) {
        this.dayDate = dayDate;
    }

    public String getValueH() {
        return valueH;
    }

    public void setValueH(String valueH) {
        this.valueH = valueH;
    }

    public String getValueT() {
        return valueT;
    }

    public void setValueT(String valueT) {
        this.valueT = valueT;
    }

    public String getValueM() {
        return valueM;
    }

    public void setValueM(String valueM) {
        this.valueM = valueM;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
