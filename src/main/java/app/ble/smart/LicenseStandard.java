/*
 * License standards. forOrdinal returns the constant at that position, or null past the end.
 */
package app.ble.smart;

public enum LicenseStandard {
  ISO, OTHER_1, AAMVA;

  static LicenseStandard forOrdinal(int ordinal) {
    for (LicenseStandard value : values()) {
      if (value.ordinal() == ordinal) {
        return value;
      }
    }
    return null;
  }
}
