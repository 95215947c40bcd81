/*
 * Answer of the react call; it holds only success and error.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

public class ReactResult extends SimpleResult {
}
