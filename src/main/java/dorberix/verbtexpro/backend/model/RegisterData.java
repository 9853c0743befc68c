/*
 * Registration form fields, all strings and null by default: account details, a repeated password,
 * terms acceptance, the two recaptcha fields and a language.
 */
package dorberix.verbtexpro.backend.model;

public class RegisterData {

	public String username;
	public String email;
	public String password;
	public String passwordAgain;
	public String acceptTerms;
	public String recaptcha_challenge_field;
	public String recaptcha_response_field;
	public String lang;
	
	public RegisterData() {
		username = null;
		email = null;
		password = null;
		passwordAgain = null;
		acceptTerms = null;
		recaptcha_challenge_field = null;
		recaptcha_response_field = null;
		lang = null;
	}
}
