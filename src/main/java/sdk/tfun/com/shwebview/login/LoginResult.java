/*
 * Holds the account fields returned by the login server. is_firstLogin starts as "0" and is
 * replaced only when the server reply carries a first_login value, so it is never null unless a
 * caller sets it so.
 */
package sdk.tfun.com.shwebview.login;

public class LoginResult {
    private String uid;
    private String timeStamp;
    private String token;
    private String uname;
    private String is_firstLogin = "0";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getIs_firstLogin() {
        return is_firstLogin;
    }

    public void setIs_firstLogin(String is_firstLogin) {
        this.is_firstLogin = is_firstLogin;
    }
}
