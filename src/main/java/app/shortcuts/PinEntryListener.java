/*
 * Callback that receives a submitted PIN together with the PinField it came from.
 */
package app.shortcuts;

import lt.lanlelin.protegus_dissel.PinField;

public interface PinEntryListener {
    void onPinSubmitted(PinField pinField, String pin);
}
