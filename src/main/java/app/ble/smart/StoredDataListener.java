/*
 * Callbacks for start, progress, finish and a final total count.
 */
package app.ble.smart;

public interface StoredDataListener {
    void onProgress(int current, int total);

    void onStart();

    void onFinish();

    void onResult(int total);
}
