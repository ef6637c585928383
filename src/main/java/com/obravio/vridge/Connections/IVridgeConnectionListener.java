/*
 * Callback that receives a connection state as a string.
 */
package com.obravio.vridge.Connections;

public interface IVridgeConnectionListener {
    void NewConnectionState(String cs);
}
