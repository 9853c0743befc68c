/*
 * Public-field holder for an access token, refresh token, token type and expiry value.
 */
package dorberix.verbtexpro.service.box;

public class CustomAuthData {

    public String access_token;

    public String refresh_token;

    public String token_type;

    public Integer expires_in;

}
