/*
 * Answer of bypassZones; it holds only success and error.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

public class ZoneBypassResult extends SimpleResult {
}
