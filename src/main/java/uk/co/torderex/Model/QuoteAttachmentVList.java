/*
 * Setter-filled holder for one attachment of a quote, with every value kept as a string. Only
 * title, fid and orig_name have getters, so rowid, dir, user_name and IsSynced can only be written
 * from outside the Model package.
 */
package uk.co.torderex.Model;

public class QuoteAttachmentVList {
    String title;
    String fid;
    String orig_name;
    String rowid;
    String dir;
    String user_name;
    String IsSynced;

    public String getTitle() { return title; }
    public String getFid() { return fid; }
    public String getOrig_name() { return orig_name; }
    public void setTitle(String title) { this.title = title; }
    public void setFid(String fid) { this.fid = fid; }
    public void setOrig_name(String orig_name) { this.orig_name = orig_name; }
    public void setRowid(String rowid) { this.rowid = rowid; }
    public void setDir(String dir) { this.dir = dir; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public void setIsSynced(String IsSynced) { this.IsSynced = IsSynced; }
}
