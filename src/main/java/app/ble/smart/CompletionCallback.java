/*
 * Callback with a single method, run when an operation finishes.
 */
package app.ble.smart;

interface CompletionCallback
{
    public void onComplete();
}
