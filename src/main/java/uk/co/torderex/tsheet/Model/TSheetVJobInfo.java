/*
 * Holds one job's id, description, customer id and customer name as strings, with a public getter
 * only for the job id.
 */
package uk.co.torderex.tsheet.Model;

public class TSheetVJobInfo {

    String jid;
    String description;
    String cid;
    String customer;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }
}
