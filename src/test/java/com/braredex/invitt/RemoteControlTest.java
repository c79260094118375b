/*
 * Runs the client's remote-control mode and checks the line-based command protocol on its command
 * socket. The first test sends a table of commands in one session and compares each answer line,
 * then quits. The second test starts the client in its own JVM on a fixed port. It types into the
 * Communicator program, which carries lines to that socket and prints the answers, and a SHUTDOWN
 * command must end both processes.
 */
package com.braredex.invitt;

import static com.braredex.invitt.ClientTestSupport.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RemoteControlTest {

	/**
	 * Asks the system for a free loopback port and closes it at once, so the client can bind the
	 * same number on the command line.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The client opens its command socket after startup, so this retries up to 100 times, 100 ms
	 * apart, about ten seconds, before failing.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the command socket does not answer");
	}

	@Test
	public void theCommandSocketAnswersEachCommand() throws Exception {
		int port = freePort();
		InvittClient client = start("-url", "invitt:?command=remotecontrol&port=" + port);
		Socket socket = connect(port);
		socket.setSoTimeout(20000);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Each session starts with a greeting line before any command is read.
		assertEquals("Invitt is ready.", in.readLine());
		// The first command is lower case, so commands are matched regardless of case. A leading
		// "7: " tag is echoed in front of its answer. CONNECT fails here because the test has no
		// licence or reachable server.
		String[][] exchanges = {
				{ "get sharing", "200 KEYBOARD AND MOUSE DISABLED" },
				{ "ENABLE SHARING", "200 SHARING ENABLED" },
				{ "GET SHARING", "200 KEYBOARD AND MOUSE ENABLED" },
				{ "DISABLE SHARING", "200 SHARING DISABLED" },
				{ "SET LANGUAGE English", "200 LANGUAGE SET" },
				{ "GET LANGUAGE", "200 ENGLISH" },
				{ "GET LINK", "400 NO LINK AVAILABLE" },
				{ "GET ID", "400 NO ID AVAILABLE" },
				{ "GET PASSWORD", "400 NO PASSWORD AVAILABLE" },
				{ "CONNECT not-an-address", "400 VALID EMAIL MISSING" },
				{ "CONNECT a@b.example", "400 UNABLE TO CONNECT. INVALID LICENCE OR UNABLE TO REACH OUR SERVERS." },
				{ "DISCONNECT", "300 NO ACTIVE CONNECTIONS" },
				{ "7: START LISTEN", "7: 200 STARTED LISTENING" },
				{ "7: START LISTEN", "7: 300 ALREADY LISTENING" },
				{ "STOP LISTEN", "200 STOPPED LISTENING" },
				{ "FROBNICATE", "400 COMMAND (FROBNICATE) UNKNOWN" } };
		for (String[] exchange : exchanges) {
			out.println(exchange[0]);
			// The command is the assertion message, so a failure names the exchange that broke.
			assertEquals(exchange[0], exchange[1], in.readLine());
		}
		// None of the commands above leave a forwarder behind, not even the listen commands.
		assertNull(field(client, "forwarder"));

		// Setting this model value makes the client refuse sharing with a 300 answer instead of
		// enabling it.
		client.getModel().setValue("DisableFeatureMouseAndKeyboard", "1");
		out.println("ENABLE SHARING");
		assertEquals("300 SHARING IS NOT SUPPORTED", in.readLine());

		out.println("QUIT");
		// QUIT is echoed, and the following read returns null because the client then closes the
		// connection.
		assertEquals("QUIT", in.readLine());
		assertNull(in.readLine());
		socket.close();
	}

	@Test
	public void theCommunicatorRelaysTypedLinesAndShutdownEndsTheClient() throws Exception {
		// A temporary home and temp folder keep the separate client's settings and files away from
		// the test user's.
		File dir = Files.createTempDirectory("rc").toFile();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classPath = System.getProperty("java.class.path");
		Process client = new ProcessBuilder(java, "-Duser.home=" + dir, "-Djava.io.tmpdir=" + dir, "-cp", classPath,
				InvittClient.class.getName(), "-url", "invitt:?command=remotecontrol&port=5355")
				.redirectErrorStream(true).redirectOutput(new File(dir, "client.log")).start();
		try {
			// Connecting once and closing only waits until the client listens; the Communicator
			// then opens its own connection.
			connect(5355).close();
			Process communicator = new ProcessBuilder(java, "-cp", classPath, "com.braredex.invitt.remotecontrol.Communicator")
					.redirectErrorStream(true).start();
			OutputStream typed = communicator.getOutputStream();
			typed.write("GET SHARING\n".getBytes("UTF-8"));
			typed.flush();
			BufferedReader printed = new BufferedReader(new InputStreamReader(communicator.getInputStream()));
			// The Communicator prints the client's greeting and each answer line as it comes.
			assertEquals("Invitt is ready.", printed.readLine());
			assertEquals("200 KEYBOARD AND MOUSE DISABLED", printed.readLine());
			typed.write("SHUTDOWN\n".getBytes("UTF-8"));
			typed.flush();
			assertTrue(communicator.waitFor(30, TimeUnit.SECONDS));
			assertTrue(client.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// Always kills the client process, so a failed assertion leaves no client running.
			client.destroyForcibly();
		}
	}
}
