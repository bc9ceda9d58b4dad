// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
// serves: only the members the game calls. MicroEmulator opens no "sms" connection, so no
// message is ever sent.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
