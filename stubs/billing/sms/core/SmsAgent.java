// Stand-in for the SMS billing service's agent (billing.sms.core). There is no billing server
// here: the agent supplies each SMS itself (mode 1) and answers no command, so every pay point
// is sent with an empty number and fails: the game stays unpaid.
package billing.sms.core;

import javax.microedition.midlet.MIDlet;

public class SmsAgent {
	public SmsAgent(MIDlet midlet) {
	}

	public int getMode() {
		return 1;
	}

	public String[] requestCommand(int type, int fee) {
		return null;
	}

	public String[] getCommand(int type) {
		return null;
	}

	public String getAreaCode() {
		return null;
	}

	public String getOperatorName() {
		return null;
	}

	public String getProductName() {
		return null;
	}

	public String getProductType() {
		return null;
	}

	public String getSequenceNo() {
		return null;
	}
}
