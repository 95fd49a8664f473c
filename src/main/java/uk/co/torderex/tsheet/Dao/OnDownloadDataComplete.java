/*
 * Callback that receives whether a background task succeeded.
 */
package uk.co.torderex.tsheet.Dao;

public interface OnDownloadDataComplete{
    public void onDownloadData(boolean isDone);
}
