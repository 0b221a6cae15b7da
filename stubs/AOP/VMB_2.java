// Stand-in for the bundled MQTT client's callback (package AOP, which can't be had); AOP_2 adapts Paho's to it.
package AOP;

public interface VMB_2 {
    void connectionLost(Throwable cause);

    void deliveryComplete(HUI_2 token);

    void messageArrived(String topic, UFF_2 message) throws Exception;
}
