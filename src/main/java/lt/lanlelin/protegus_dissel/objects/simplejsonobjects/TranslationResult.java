package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.JsonElement;

/**
 * "translations" is JSON text: an object of translation key to text.
 */
public class TranslationResult extends SimpleResult {
    private JsonElement translations;

    public String getTranslations() {
        return translations.toString();
    }
}
