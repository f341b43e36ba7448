/*
 * Builds a login request: op is fixed, and user and password stay null until their setters run.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.Keep;

/**
 * Request body of the login operation.
 */
@Keep
public class LoginParam {
    private String op = "login";
    private String user;
    private String password;

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
