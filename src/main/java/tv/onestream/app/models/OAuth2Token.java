/*
 * Holds the fields of an OAuth2 token response with snake_case names such as access_token. Only
 * the access token is readable, and only the password can be set.
 */
package tv.onestream.app.models;

public class OAuth2Token {


    private String access_token;

    private String userName;
    private String password;
    private String token_type;
    private String expires;
    private String expires_in;

    private String issued;


    public String getAccessToken(){
        return access_token;
    }

    public void setPassword(String pass){
        password = pass;
    }

    public String print()
    {
        // Reports only the access token and user name; the password is left out of the text.
        return String.format("access_token: %s; user_name: %s", access_token, userName);
    }
}
