/*
 * Answer of updatePushToken; it holds only success and error.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

public class UpdatePushTokenResult extends SimpleResult {
}
