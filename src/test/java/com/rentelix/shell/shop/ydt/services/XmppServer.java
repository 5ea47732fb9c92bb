/*
 * Runs a prosody process for the tests. The constructor clears the working directory, reserves a
 * free loopback port and writes the config file. register then creates accounts with prosodyctl
 * against that config, start launches prosody and waits until its port accepts a connection, logIn
 * opens a smack client connection, and stop ends the process. Calls must come in that order:
 * accounts need the config the constructor writes, and the app's settings point at the port only
 * once start has seen it answer.
 */
package com.rentelix.shell.shop.ydt.services;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import apps.utility.AppsLocalConfig;

/**
 * The push server of the tests: Debian's prosody on a free loopback port, with its config, data,
 * pid and log in the build dir (prosody/ beside test-classes). Its accounts are made with
 * prosodyctl, as the shop's back office would, before it starts. The app is pointed at it through
 * its settings "xmppHost" and "xmppPort". Offline storage is off, so a message to an account that
 * is not logged in comes back to its sender as an error.
 */
final class XmppServer {

	/** The virtual host: smack 3 takes the host it connects to as the XMPP domain. */
	static final String HOST = "localhost";

	private final File dir;
	private final File config;
	private final int port;
	/**
	 * Set by start. It stays null if start never ran, which stop allows for.
	 */
	private Process process;

	XmppServer() throws Exception {
		// The build dir is found from where a test resource was loaded, so the server's files sit
		// beside the compiled tests.
		File testClasses = new File(XmppServer.class.getResource("/robolectric.properties").toURI()).getParentFile();
		dir = new File(testClasses.getParentFile(), "prosody");
		// Deleting the whole directory drops accounts and data from any earlier run before new
		// ones are registered.
		delete(dir);
		new File(dir, "data").mkdirs();
		// Binding port 0 lets the system pick a free port. The socket is closed at once so that
		// prosody can bind the port itself.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		config = new File(dir, "prosody.cfg.lua");
		FileWriter out = new FileWriter(config);
		// Plain authentication without required encryption matches the disabled security mode that
		// logIn uses, and c2s_ports takes the probed port.
		out.write("run_as_root = true\n"
				+ "pidfile = \"" + dir + "/prosody.pid\"\n"
				+ "data_path = \"" + dir + "/data\"\n"
				+ "certificates = \"" + dir + "\"\n"
				+ "log = { info = \"" + dir + "/prosody.log\" }\n"
				+ "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"ping\" }\n"
				+ "modules_disabled = { \"s2s\", \"offline\" }\n"
				+ "c2s_require_encryption = false\n"
				+ "allow_unencrypted_plain_auth = true\n"
				+ "authentication = \"internal_plain\"\n"
				+ "interfaces = { \"127.0.0.1\" }\n"
				+ "c2s_ports = { " + port + " }\n"
				+ "VirtualHost \"" + HOST + "\"\n");
		out.close();
	}

	/** Makes an account (before start). */
	void register(String user, String password) throws Exception {
		Process p = new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, HOST, password)
				.redirectErrorStream(true).redirectOutput(new File(dir, "prosodyctl.log")).start();
		// waitFor with a timeout returns false if prosodyctl is still running after 20 seconds.
		// That case or a nonzero exit fails, and the output is kept in prosodyctl.log.
		if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("prosodyctl register " + user + " failed, see " + dir);
		}
	}

	/** Starts prosody, waits until it takes connections and points the app's settings at it. */
	void start(Context context) throws Exception {
		// The -F flag keeps prosody in the foreground, so the Process handle is the server itself
		// and destroy ends it.
		process = new ProcessBuilder("prosody", "-F", "--config", config.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "console.log")).start();
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms until a TCP connect succeeds, for up to 10 seconds. A process that has
		// already exited fails at once instead of waiting out the deadline.
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw new IllegalStateException("prosody did not start, see " + dir);
				}
				Thread.sleep(50);
			}
		}
		// The settings are written only after the port answers, so the app is never pointed at a
		// server that isn't there.
		AppsLocalConfig.saveConfig(context, "xmppHost", HOST, 5);
		AppsLocalConfig.saveConfig(context, "xmppPort", String.valueOf(port), 5);
	}

	/** A client logged in to the server, as the shop's service account sends from. */
	XMPPConnection logIn(String user, String password) throws Exception {
		// connect and login throw on failure, so a returned connection is always logged in. The
		// caller disconnects it.
		ConnectionConfiguration c = new ConnectionConfiguration(HOST, port);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(c);
		connection.connect();
		connection.login(user, password);
		return connection;
	}

	void stop() throws Exception {
		if (process != null) {
			process.destroy();
			// Waits up to 10 seconds for the process to exit, so the next test can start its own
			// server.
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Directories are emptied first because File.delete fails on a non-empty one.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
