/*
 * Holds the system user's id and language, as nested in the login answer.
 */
package obvatia.authentication.entities;

public class SystemUserResource {

    private long id;
    private LanguageResource language;

    public long getId() {
        return id;
    }

    public LanguageResource getLanguage() {
        return language;
    }
}
