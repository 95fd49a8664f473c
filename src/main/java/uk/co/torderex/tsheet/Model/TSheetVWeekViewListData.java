/*
 * Serializable row for one day of a week view: its date, number and name, its week number and
 * year, the hours, travel and miles figures and an error marker, each a string with a plain getter
 * and setter. Nothing here parses, validates or converts values, so callers format numbers and
 * dates themselves before setting them and parse them again after reading.
 */
package uk.co.torderex.tsheet.Model;

import java.io.Serializable;

public class TSheetVWeekViewListData implements Serializable {

    String dayDate;
    String dayNumber;
    String dayName;
    String weekNumber;
    String year;
    String hours;
    String travel;
    String miles;
    /**
     * Kept as a String like the other fields, so any test of it compares text rather than a
     * boolean, and the values it takes are decided by whoever sets it.
     */
    String isError;

    public String getDayDate() {
        return dayDate;
    }

    public void setDayDate(String dayDate) {
        this.dayDate = dayDate;
    }

    public String getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(String dayNumber) {
        this.dayNumber = dayNumber;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public String getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(String weekNumber) {
        this.weekNumber = weekNumber;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getTravel() {
        return travel;
    }

    public void setTravel(String travel) {
        this.travel = travel;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public String getIsError() {
        return isError;
    }

    public void setIsError(String isError) {
        this.isError = isError;
    }
}
