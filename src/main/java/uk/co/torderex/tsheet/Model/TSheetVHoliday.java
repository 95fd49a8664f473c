/*
 * Holds one holiday record as string fields, each with a getter and setter that store and return
 * the value unchanged. No value is checked or converted, so flags, dates and states keep whatever
 * text the caller supplied.
 */
package uk.co.torderex.tsheet.Model;

import java.io.Serializable;

/**
 * Serializable, so instances can be written and read with standard Java object serialization,
 * provided every field stays serializable.
 */
public class TSheetVHoliday implements Serializable {

    String dayDate;
    String hdate;
    String hpid;
    String htype;
    /**
     * This flag is a string, not a boolean, so callers must agree on the text that marks true or
     * false.
     */
    String allday;
    String stt;
    String appr1;
    String appr2;
    String a1not;
    String a2not;
    String added;
    /**
     * This is also a string, and under JavaBeans naming its accessors expose a property called
     * isDisable.
     */
    String isDisable;

    public String getIsDisable() {
        return isDisable;
    }

    public void setIsDisable(String isDisable) {
        this.isDisable = isDisable;
    }

    public String getDayDate() {
        return dayDate;
    }

    public void setDayDate(String dayDate) {
        this.dayDate = dayDate;
    }

    public String getHdate() {
        return hdate;
    }

    public void setHdate(String hdate) {
        this.hdate = hdate;
    }

    public String getHpid() {
        return hpid;
    }

    /**
     * The parameter name differs from the field, but the value is stored in hpid.
     */
    public void setHpid(String hpdi) {
        this.hpid = hpdi;
    }

    public String getHtype() {
        return htype;
    }

    public void setHtype(String htype) {
        this.htype = htype;
    }

    public String getAllday() {
        return allday;
    }

    public void setAllday(String allday) {
        this.allday = allday;
    }

    public String getStt() {
        return stt;
    }

    public void setStt(String stt) {
        this.stt = stt;
    }

    public String getAppr1() {
        return appr1;
    }

    public void setAppr1(String appr1) {
        this.appr1 = appr1;
    }

    public String getAppr2() {
        return appr2;
    }

    public void setAppr2(String appr2) {
        this.appr2 = appr2;
    }

    public String getA1not() {
        return a1not;
    }

    public void setA1not(String a1not) {
        this.a1not = a1not;
    }

    public String getA2not() {
        return a2not;
    }

    public void setA2not(String a2not) {
        this.a2not = a2not;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }
}
