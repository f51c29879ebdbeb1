/*
 * Holds the language id of the system user in the login answer.
 */
package obvatia.authentication.entities;

public class LanguageResource {

    private long id;

    public long getId() {
        return id;
    }
}
