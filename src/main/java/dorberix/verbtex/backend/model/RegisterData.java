/*
 * Registration form fields, all strings defaulting to null, including the repeated password, the
 * terms flag, the recaptcha fields and the language.
 */
package dorberix.verbtex.backend.model;

public class RegisterData {
    public String username = null;
    public String email = null;
    public String password = null;
    public String passwordAgain = null;
    public String acceptTerms = null;
    public String recaptcha_challenge_field = null;
    public String recaptcha_response_field = null;
    public String lang = null;
}
