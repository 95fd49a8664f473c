/*
 * Setter-filled holder for one material line of a quote. rate, charge and totalCharge are plain
 * strings, and nothing here derives one from another, so totalCharge holds exactly what the caller
 * set.
 */
package uk.co.torderex.Model;

public class QuoteMaterialVList {
    String rowid;
    String iid;
    String sid;
    String description;
    String rate;
    String supplier;
    String totalCharge;
    String IsSynced;
    String qid;
    String charge;

    public String getRowid() { return rowid; }
    public String getIid() { return iid; }
    public String getSid() { return sid; }
    public String getDescription() { return description; }
    public String getRate() { return rate; }
    public String getSupplier() { return supplier; }
    public String getTotalCharge() { return totalCharge; }
    public String getIsSynced() { return IsSynced; }
    public void setRowid(String rowid) { this.rowid = rowid; }
    public void setIid(String iid) { this.iid = iid; }
    public void setSid(String sid) { this.sid = sid; }
    public void setDescription(String description) { this.description = description; }
    public void setRate(String rate) { this.rate = rate; }
    public void setSupplier(String supplier) { this.supplier = supplier; }
    public void setTotalCharge(String totalCharge) { this.totalCharge = totalCharge; }
    public void setIsSynced(String IsSynced) { this.IsSynced = IsSynced; }
    /**
     * qid and charge have setters but no getters, so outside the Model package they can only be
     * written.
     */
    public void setQid(String qid) { this.qid = qid; }
    public void setCharge(String charge) { this.charge = charge; }
}
