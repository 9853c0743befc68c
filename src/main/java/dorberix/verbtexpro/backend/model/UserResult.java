/*
 * Status result with a user's profile as strings: username, email, payedUntil, limit, a
 * highlighting flag and three custom templates, all null until filled.
 */
package dorberix.verbtexpro.backend.model;

public class UserResult extends StatusResult {
	
	public String username;
	public String email;
	public String payedUntil;
	public String limit;
	public String workspaceFlagHighlighting;
	public String customTemplate1;
	public String customTemplate2;
	public String customTemplate3;
	
	public UserResult() {
		username = null;
		email = null;
		payedUntil = null;
		limit = null;
		workspaceFlagHighlighting = null;
		customTemplate1 = null;
		customTemplate2 = null;
		customTemplate3 = null;
	}

}
