/*
 * Connection and publish outcomes posted on the bus, alone or inside an EventPayload.
 */
package unnamed;

public enum InternalEvent {
    NotConnectedToPushTrackEvent, NeedToSendWithFallbackRequest, PublishDelivered, SOCKET_TIMEOUT, CONNECTION_REFUSED, CONNECTION_ERROR
}
