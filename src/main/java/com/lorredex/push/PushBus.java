/*
 * Wraps the greenrobot EventBus so that the whole library shares one default instance.
 */
package com.lorredex.push;

public class PushBus {
    // greenrobot EventBus: subscribers name their handlers onEvent(...)
    public static class EventBus extends de.greenrobot.event.EventBus {
        /**
         * Package-visible and not final, so the tests swap in a fresh bus before each case.
         */
        static EventBus defaultInstance = new EventBus();

        public static EventBus getDefault() {
            return defaultInstance;
        }
    }
}
