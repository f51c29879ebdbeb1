/*
 * Holds the settings file's path, relative to the working directory.
 */
package obvatia.constants;

public final class Constants {

    public static final String APPLICATION_PROPERTIES_FILEPATH = "config/application.properties";

    private Constants() {
        // not used
    }
}
