/*
 * Immutable holder that pairs an OAuth access token with its refresh token; both are stored
 * exactly as given, null included.
 */
package dorberix.verbtex.service;

/**
 * The Box OAuth token pair.
 */
public class BoxTokens {
    private final String accessToken;
    private final String refreshToken;

    public BoxTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
