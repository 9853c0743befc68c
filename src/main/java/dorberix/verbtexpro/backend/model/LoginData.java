/*
 * Credentials holder with username and password strings, both null by default.
 */
package dorberix.verbtexpro.backend.model;

public class LoginData {
	
	public String username;
	public String password;
	
	public LoginData() {
		username = null;
		password = null;
	}

}
