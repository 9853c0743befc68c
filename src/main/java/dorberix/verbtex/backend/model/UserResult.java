/*
 * Status reply with account details as strings: username, email, payedUntil, limit, a workspace
 * highlighting flag and three custom template slots.
 */
package dorberix.verbtex.backend.model;

public class UserResult extends StatusResult {
    public String username = null;
    public String email = null;
    public String payedUntil = null;
    public String limit = null;
    public String workspaceFlagHighlighting = null;
    public String customTemplate1 = null;
    public String customTemplate2 = null;
    public String customTemplate3 = null;
}
