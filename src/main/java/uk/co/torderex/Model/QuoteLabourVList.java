/*
 * Setter-filled holder for one labour line of a quote. Every value is a string, so hour_in,
 * hour_out and value are stored as text, and nothing here parses them or does arithmetic on them.
 */
package uk.co.torderex.Model;

public class QuoteLabourVList {
    String rowid;
    String id;
    String description;
    String value;
    String hour_in;
    String hour_out;
    String IsSynced;
    String qid;

    public String getRowid() { return rowid; }
    public String getId() { return id; }
    public String getDescription() { return description; }
    public String getValue() { return value; }
    public String getHour_in() { return hour_in; }
    public String getHour_out() { return hour_out; }
    public String getIsSynced() { return IsSynced; }
    public void setRowid(String rowid) { this.rowid = rowid; }
    public void setId(String id) { this.id = id; }
    public void setDescription(String description) { this.description = description; }
    public void setValue(String value) { this.value = value; }
    public void setHour_in(String hour_in) { this.hour_in = hour_in; }
    public void setHour_out(String hour_out) { this.hour_out = hour_out; }
    public void setIsSynced(String IsSynced) { this.IsSynced = IsSynced; }
    /**
     * qid has a setter but no getter, so the quote id can only be read through the package-private
     * field.
     */
    public void setQid(String qid) { this.qid = qid; }
}
