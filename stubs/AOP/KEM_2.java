// Stand-in for the bundled MQTT client's connect options (package AOP, which can't be had): Paho's.
package AOP;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class KEM_2 extends MqttConnectOptions {
    // The MQTT protocol version: 4 is 3.1.1
    public void setBrokerVersion(int version) {
        setMqttVersion(version);
    }
}
