/*
 * Setter-filled holder for the fields of a quote being raised, each with a matching getter and
 * setter. Every value is stored as given: tstamp and date_due are not checked or converted, and
 * priority is not limited to any set of values here.
 */
package uk.co.torderex.Model;

public class QuoteRaiseVO {
    String uid;
    String tstamp;
    String description;
    String jidf;
    String priority;
    String date_due;
    String sid;

    public String getUid() { return uid; }
    public String getTstamp() { return tstamp; }
    public String getDescription() { return description; }
    public String getJidf() { return jidf; }
    public String getPriority() { return priority; }
    public String getDate_due() { return date_due; }
    public String getSid() { return sid; }
    public void setUid(String uid) { this.uid = uid; }
    public void setTstamp(String tstamp) { this.tstamp = tstamp; }
    public void setDescription(String description) { this.description = description; }
    public void setJidf(String jidf) { this.jidf = jidf; }
    public void setPriority(String priority) { this.priority = priority; }
    public void setDate_due(String date_due) { this.date_due = date_due; }
    public void setSid(String sid) { this.sid = sid; }
}
