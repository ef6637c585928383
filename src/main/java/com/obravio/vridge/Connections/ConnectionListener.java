/*
 * Callback for discovery events, passing the object that raised the event.
 */
package com.obravio.vridge.Connections;

public interface ConnectionListener {
    void OnDebugDiscovery(Object sender);
}
