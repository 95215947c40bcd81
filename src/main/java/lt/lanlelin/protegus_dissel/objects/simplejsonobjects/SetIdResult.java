/*
 * Answer of setDeviceId; it holds only success and error.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

public class SetIdResult extends SimpleResult {
}
