/*
 * Stores one day's hour values as five strings with plain accessors and performs no arithmetic.
 */
package uk.co.torderex.tsheet.Model;

/**
 * Unlike the other model classes here, this one does not implement Serializable.
 */
public class TSheetVHoursForDay {

    String stValue;
    String enValue;
    String brValue;
    /**
     * Nothing here derives this from the other three values, so it matches them only if the caller
     * sets it to match.
     */
    String calDiff;
    String isRecord;


    public String getIsRecord() {
        return isRecord;
    }

    public void setIsRecord(String isRecord) {
        this.isRecord = isRecord;
    }

    public String getStValue() {
        return stValue;
    }

    public void setStValue(String stValue) {
        this.stValue = stValue;
    }

    public String getEnValue() {
        return enValue;
    }

    public void setEnValue(String enValue) {
        this.enValue = enValue;
    }

    public String getBrValue() {
        return brValue;
    }

    public void setBrValue(String brValue) {
        this.brValue = brValue;
    }

    public String getCalDiff() {
        return calDiff;
    }

    public void setCalDiff(String calDiff) {
        this.calDiff = calDiff;
    }
}
