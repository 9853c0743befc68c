package dorberix.verbtex.service;

/**
 * User name and password for a git remote. GitUtility stores the password encrypted; held here in plain text.
 */
public class GitCredentials {
    private final String username;
    private final String password;

    public GitCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
}
