/*
 * Callbacks a listener receives when a client opens, gets data of a given length, or closes with
 * an error text.
 */
package com.renberex.unet.transport;

public interface IEventHandler {

    void onOpen(UNetClient client);

    void onData(UNetClient client, int dataLen);

    void onClose(UNetClient client, String error);
}
