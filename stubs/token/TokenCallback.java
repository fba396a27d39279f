/*
 * Stand-in for the pass SDK's TokenCallback: the outcome of exchanging an auth code for a token.
 */
package token;

public interface TokenCallback {
    void onTokenResult(boolean isSuccess, String resultCode, String resultDesc, String uniqueId,
            String accessToken, String expiresIn, String account, String passId, String extra);
}
