package obvatia.authentication.entities;

/**
 * Answer of the application server to a login.
 */
public class LoginResponseDTO {

    private String authToken;
    private SystemUserResource systemUser;

    public String getAuthToken() {
        return authToken;
    }

    public SystemUserResource getSystemUser() {
        return systemUser;
    }
}
