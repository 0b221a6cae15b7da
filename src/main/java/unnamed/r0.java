package unnamed;

import com.lorredex.push.DeviceEvents;

// The switch map of PushServiceManager.onEvent(DeviceEvents)
public class r0 {
    public static final int[] $SwitchMap$com$lorredex$push$DeviceEvents = new int[DeviceEvents.values().length];

    static {
        $SwitchMap$com$lorredex$push$DeviceEvents[DeviceEvents.DEVICE_ID_CHANGED.ordinal()] = 1;
    }
}
