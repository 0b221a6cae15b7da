/*
 * States the connection goes through, posted on the bus as they change.
 */
package com.lorredex.push;

public enum ConnectionStatus {
    NOT_INITIALIZED, CONNECTING, CONNECTED, DISCONNECTED
}
