/*
 * Login status reply with a UUID token and a code string, both unset by default.
 */
package dorberix.verbtex.backend.model;

import java.util.UUID;

public class LoginResult extends StatusResult {
	
    public UUID token;
    public String code;

}
