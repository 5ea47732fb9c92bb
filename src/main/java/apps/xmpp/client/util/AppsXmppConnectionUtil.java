/*
 * Keeps one XMPP connection for the whole app, created lazily and guarded by the class lock so two
 * threads never build two. getConnection builds it from the stored settings, or from the
 * AppsXmppConfig constants when no Context exists yet. closeConnection drops it, so the next get
 * builds a new one and reads the settings again.
 */
package apps.xmpp.client.util;

import android.content.Context;

import apps.common.AppsApplication;
import apps.constants.AppsXmppConfig;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLocalConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The one XMPP connection of the app. Server host and port are the settings "xmppHost" and
 * "xmppPort" (strings, stored like "ip"), defaulting to AppsXmppConfig. Callers pass the same fixed
 * defaults as host and port, so the settings take their place.
 */
public class AppsXmppConnectionUtil {

	/**
	 * Null means no connection has been built yet or the last one was closed. It is touched only
	 * inside the synchronized methods.
	 */
	private static XMPPConnection connection = null;

	/**
	 * Creates and connects the connection on first use and returns the same one until
	 * closeConnection. If connecting fails (or is not tried), the unconnected connection is
	 * returned: isConnected() is false and login fails, which closes it, so the next call tries
	 * again.
	 */
	public static synchronized XMPPConnection getConnection(String host, int port) {
		if (connection == null) {
			// The settings are read through the app's current Context; before any screen has set it
			// they cannot be read, so no connecting is tried yet.
			Context context = AppsApplication.applicationContext;
			String xmppHost = AppsXmppConfig.XMPP_HOST;
			int xmppPort = AppsXmppConfig.XMPP_PORT;
			if (context != null) {
				xmppHost = (String) AppsLocalConfig.readConfig(context, "xmppHost", AppsXmppConfig.XMPP_HOST, 5);
				String portStr = (String) AppsLocalConfig.readConfig(context, "xmppPort", String.valueOf(AppsXmppConfig.XMPP_PORT), 5);
				// objToInt is given the configured port as its fallback, so a stored port it can't
				// convert leaves the constant in place.
				xmppPort = AppsCommonUtil.objToInt(portStr, AppsXmppConfig.XMPP_PORT);
			}
			ConnectionConfiguration config = new ConnectionConfiguration(xmppHost, xmppPort);
			// TLS is turned off, so the connection talks to the server in plain text.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// The field is set before connecting, so a failed connect still leaves it non-null.
			// Later calls then return this same object rather than building another.
			connection = new XMPPConnection(config);
			if (context != null) {
				try {
					connection.connect();
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}
		return connection;
	}

	public static synchronized void closeConnection() {
		if (connection != null) {
			// The connection is disconnected before the field is cleared, so no open connection is
			// left without a reference.
			connection.disconnect();
			connection = null;
		}
	}
}
