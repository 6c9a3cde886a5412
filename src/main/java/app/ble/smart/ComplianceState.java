/*
 * Compliance outcomes. ScanResult sets COMPLIANT or NONCOMPLIANT from a barcode flag bit.
 */
package app.ble.smart;

public enum ComplianceState {
	/** Default value */
	UNKNOWN,
	COMPLIANT,
	NONCOMPLIANT;
}
