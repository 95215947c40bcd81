package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.JsonElement;

/**
 * "icons" is JSON text: an object of icon number to {"0": off image path, "1": on image path},
 * or "[]" when there is nothing new. "numbers" lists the icon numbers to download.
 */
public class SwitchIconsResult extends SimpleResult {
    private JsonElement icons;
    private int[] numbers;

    public String getIcons() {
        return icons.toString();
    }

    public int[] getNumbers() {
        return numbers;
    }
}
