package uk.co.torderex.Model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The outcome of a successful login, handed on to the upload screen: the new token, the sid,
 * the user row (uid, email, login, name, IsSynced) and what was typed (Account, Domain,
 * Username, Password).
 */
public class LoginUserData implements Serializable {
	private String token, sid;
	private HashMap<String, String> userTable, enteredUserData;

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getSid() { return sid; }
	public void setSid(String sid) { this.sid = sid; }
	public HashMap<String, String> getUserTable() { return userTable; }
	public void setUserTable(HashMap<String, String> userTable) { this.userTable = userTable; }
	public HashMap<String, String> getEnteredUserData() { return enteredUserData; }
	public void setEnteredUserData(HashMap<String, String> enteredUserData) { this.enteredUserData = enteredUserData; }
}
