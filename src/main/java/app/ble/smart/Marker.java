/*
 * Empty interface with no methods, so implementing it adds a type but no behavior.
 */
package app.ble.smart;

public interface Marker {
}
