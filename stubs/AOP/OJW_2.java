// Stand-in for the MQTT client that the library bundles under package AOP, which can't be had:
// the client that PushServiceManager holds. AOP_2 hands it on to Eclipse Paho.
package AOP;

import org.eclipse.paho.client.mqttv3.MqttException;

public interface OJW_2 {
    boolean isConnected();

    void connect(KEM_2 options) throws MqttException;

    void disconnect(long quiesceTimeout) throws MqttException;

    void close() throws MqttException;

    void setCallback(VMB_2 callback);

    void sendKeepAlive() throws MqttException;

    void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void subscribe(String[] topics, int[] qos) throws MqttException;
}
