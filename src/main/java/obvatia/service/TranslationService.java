package obvatia.service;

import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * The texts of the log messages, from the resource bundle "translations".
 */
@Service
public class TranslationService {

    private final ResourceBundle bundle = ResourceBundle.getBundle("translations");

    public String getString(String key) {
        return bundle.getString(key);
    }
}
