// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
// serves: only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
