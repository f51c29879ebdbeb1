package obvatia.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class Utils {

    private Utils() {
        // not used
    }

    /**
     * Replaces each line of the file that starts with one of the keys by that key's value.
     */
    public static void replaceTextInFile(Map<String, String> changes, String filePath) {
        Path path = Path.of(filePath);
        try {
            List<String> lines = Files.readAllLines(path);
            lines.replaceAll(line -> changes.entrySet().stream()
                    .filter(change -> line.startsWith(change.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(line));
            Files.write(path, lines);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to update " + filePath, e);
        }
    }
}
