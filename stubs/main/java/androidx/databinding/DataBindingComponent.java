/*
 * Stand-in for androidx.databinding.DataBindingComponent of the data-binding runtime, which Maven
 * Central does not serve. Only the members this project calls.
 */
package androidx.databinding;

/**
 * Passed through to the bindings; this project never supplies one.
 */
public interface DataBindingComponent {
}
