package obvatia.authentication.entities;

/**
 * Body of the login request to the application server.
 */
public class AuthenticationRequest {

    private final String username;
    private final String password;

    public AuthenticationRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
