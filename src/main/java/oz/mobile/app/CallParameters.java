/*
 * Holds the intent extra keys the service uses to pass call details to the incoming-call screen,
 * plus a plain holder for name, number and nudge flag.
 */
package oz.mobile.app;

public class CallParameters {
	public final static String CONTACT_NAME = "contact_name";
	public final static String PHONE_NUMBER = "phone_number";
	public final static String TASK = "task";
	public final static String NUDGE = "nudge";
	public final static String CALL_SOURCE = "source"; // task/shake
	public final static String CALL_TYPE = "type";
	public String ContactName = null;
	public String PhoneNumber = null;
	public boolean Nudge = false;
}
