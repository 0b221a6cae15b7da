/*
 * Each constant matches an intent action handled in onStartCommand, with START covering all other
 * actions.
 */
package com.lorredex.push;

// What PushService is asked to do, posted on the bus as it does it
public enum ServiceCommand {
    START, KEEP_ALIVE, RECONNECT
}
