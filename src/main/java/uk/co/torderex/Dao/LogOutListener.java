/*
 * A one-method callback that passes a boolean timeout flag to its implementer.
 */
package uk.co.torderex.Dao;

public interface LogOutListener {
    void isTimeOut(boolean isTimeOut);
}
