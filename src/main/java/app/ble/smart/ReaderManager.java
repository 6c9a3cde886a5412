/*
 * Contract for a reader manager that is given a ReaderService and a PacketHandler, sends command
 * and read requests, hands out per-request read and write buffers, and applies configuration.
 */
package app.ble.smart;

import android.content.Context;

interface ReaderManager {
    void start();
    void init(Context context);
    void stop();

    ResponseBuffer getReadBuffer(CommandRequest request);
    ResponseBuffer getWriteBuffer(CommandRequest request);

    void send(CommandRequest request);
    ReadResult sendRequest(ReadRequest request);

    void setCallback(PacketHandler eventHandler);
    void setService(ReaderService service);

    void release();
    boolean isClosed();
    boolean isConnected();

    void applyConfig(KdcDeviceInfo info, OutputSettings settings);


}
