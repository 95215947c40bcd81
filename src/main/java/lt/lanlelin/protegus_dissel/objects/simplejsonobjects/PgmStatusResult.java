package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * The state of one output, asked for as a PGM; the same fields as a switch.
 */
public class PgmStatusResult extends SwitchStatusResult {
}
