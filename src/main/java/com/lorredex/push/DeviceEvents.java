/*
 * Device changes posted on the bus; the tests show DEVICE_ID_CHANGED triggering a resubscribe.
 */
package com.lorredex.push;

public enum DeviceEvents {
    DEVICE_ID_CHANGED
}
