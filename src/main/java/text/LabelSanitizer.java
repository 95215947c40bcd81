package text;

public abstract class LabelSanitizer {

    /**
     * Turns an item name from the portal into a launcher label: markup and the blanks around it
     * are dropped, e.g. " <b>Garage</b> " gives "Garage".
     */
    public static String sanitize(String label) {
        return label.replaceAll("<[^>]*>", "").trim();
    }
}
