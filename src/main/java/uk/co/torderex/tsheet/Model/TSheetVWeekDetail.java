/*
 * Serializable bean for one week: its week number and year, start and end dates, the Monday of the
 * week and a string named itHasTimeSheet, all kept as strings. Start and end dates have setters
 * but no getters, so only code in the same package can read them back.
 */
package uk.co.torderex.tsheet.Model;

import java.io.Serializable;

/**
 * All fields are Strings, so instances serialize whole; with no serialVersionUID declared, the
 * runtime computes one from the class's shape, and changing the fields changes it.
 */
public class TSheetVWeekDetail implements Serializable {

    String week;
    String year;
    String weekStartDate;
    String weekEndDate;
    String mondayOfWeek;
    String itHasTimeSheet;

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setWeekStartDate(String weekStartDate) {
        this.weekStartDate = weekStartDate;
    }

    public void setWeekEndDate(String weekEndDate) {
        this.weekEndDate = weekEndDate;
    }

    public String getMondayOfWeek() {
        return mondayOfWeek;
    }

    public void setMondayOfWeek(String mondayOfWeek) {
        this.mondayOfWeek = mondayOfWeek;
    }

    public String getItHasTimeSheet() {
        return itHasTimeSheet;
    }

    public void setItHasTimeSheet(String itHasTimeSheet) {
        this.itHasTimeSheet = itHasTimeSheet;
    }
}
