/*
 * Holds the XMPP server host and port, and builds the service target address from that host.
 */
package apps.constants;

public class AppsXmppConfig {
	public static final String XMPP_HOST = "203.0.113.10";
	public static final int XMPP_PORT = 5222;
	public static final String SERVICE_TARGET = "admin@" + XMPP_HOST;
}
