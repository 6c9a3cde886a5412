package app.ble.smart;

/**
 * Which of the reader's stored data a clear removes.
 */
public enum MemoryType {
    ALL
}
