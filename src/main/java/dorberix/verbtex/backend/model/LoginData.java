/*
 * Login request holding username and password strings, both null until set.
 */
package dorberix.verbtex.backend.model;

public class LoginData {
    public String username = null;
    public String password = null;
}
