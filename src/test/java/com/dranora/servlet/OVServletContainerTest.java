/*
 * Starts the webapp in an embedded Jetty on a loopback port, with a temporary folder handed to it
 * as the DranoRaRoot context attribute, and drives it over HTTP. Each POST body is one Java
 * serialization stream holding a command string followed by its arguments. Most commands answer
 * with one serialized String, "OK" or "FAIL", while FILE answers with the raw file bytes. All
 * tests share one server and data folder, so the tests that write use separate exam directories.
 * Each test checks both the answer and what is left on disk.
 */
package com.dranora.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OVServlet deployed with the project's web.xml in an embedded Jetty, spoken to as the DranoRa client does. */
public class OVServletContainerTest
{
	/**
	 * As a class rule, the folder exists before start() runs and is deleted after stop(), so the
	 * data root lasts for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server server;
	private static File data;
	private static URL url;

	@BeforeClass
	public static void start() throws Exception
	{
		data = tmp.newFolder("data");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port, so the URL can only be built from getLocalPort()
		// after start().
		connector.setPort(0);
		server.addConnector(connector);
		// Command paths begin with the context name, and the servlet maps the rest onto the data
		// root: "mellevex/exam1/image.dcm" is checked on disk at data/exam1/image.dcm.
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/mellevex");
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// The trailing separator is part of the root; the info-page test expects it verbatim.
		webapp.setAttribute("DranoRaRoot", data.getPath() + File.separator);
		server.setHandler(webapp);
		server.start();
		url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/mellevex/OVServlet");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** POSTs the objects as one Java serialization stream; returns the status and the body. */
	private static Object[] post(Object... objects) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		// Closing the stream ends the request body before getResponseCode() waits for the answer.
		try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream()))
		{
			for (Object o : objects)
			{
				out.writeObject(o);
			}
		}
		int status = c.getResponseCode();
		// For status 400 and above, getInputStream() throws, so the error stream is read instead;
		// it may be null, which gives an empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] body = in == null ? new byte[0] : in.readAllBytes();
		// The status is boxed to an Integer, so assertEquals(200, r[0]) compares it by equals().
		return new Object[] { status, body };
	}

	/** POSTs a command whose answer is one serialized String. */
	private static String call(Object... objects) throws Exception
	{
		Object[] r = post(objects);
		assertEquals(200, r[0]);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) r[1])))
		{
			return (String) in.readObject();
		}
	}

	@Test
	public void getShowsInfoPageWithDataRoot() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(page, page.contains("DranoRa Java Servlet"));
		assertTrue(page, page.contains("Servlet Root: mellevex/<br>"));
		assertTrue(page, page.contains("Data Root: " + data.getPath() + File.separator + "<br>"));
		assertTrue(page, page.contains("Response Level: 0<br>"));
	}

	@Test
	public void writtenFileIsReadBackListedRenamedAndDeleted() throws Exception
	{
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++)
		{
			// The cast keeps the low 8 bits, so the content varies and misplaced bytes show up;
			// for example, i=37 gives 259, which is stored as 3.
			bytes[i] = (byte) (i * 7);
		}
		assertEquals("OK", call("WRITE", "mellevex/exam1/image.dcm", bytes));
		assertArrayEquals(bytes, Files.readAllBytes(new File(data, "exam1/image.dcm").toPath()));

		Object[] file = post("FILE", "mellevex/exam1/image.dcm");
		assertEquals(200, file[0]);
		assertArrayEquals(bytes, (byte[]) file[1]);
		// The listing has one line per entry, "F:" for a file and "D:" for a directory, each
		// ending in a newline.
		assertEquals("F:image.dcm\n", call("DIR", "mellevex/exam1"));
		assertTrue(call("DIR", "mellevex/").contains("D:exam1\n"));

		assertEquals("OK", call("RENAME", "mellevex/exam1/image.dcm", "mellevex/exam1/renamed.dcm"));
		assertFalse(new File(data, "exam1/image.dcm").exists());
		assertArrayEquals(bytes, Files.readAllBytes(new File(data, "exam1/renamed.dcm").toPath()));

		assertEquals("OK", call("DELETE", "mellevex/exam1/renamed.dcm", "false"));
		assertFalse(new File(data, "exam1/renamed.dcm").exists());
		// An existing empty directory lists as "", while a missing one answers FAIL.
		assertEquals("", call("DIR", "mellevex/exam1"));
	}

	@Test
	public void namedLockIsTakenSeenAndReleased() throws Exception
	{
		assertEquals("OK", call("WRITE", "mellevex/exam2/image.dcm", new byte[] { 1 }));
		// "file:lock name", "override time:Calendar field" (10 minutes)
		assertEquals("OK", call("LOCKN", "mellevex/exam2/image.dcm:reader", "10:12"));
		// The lock named after the colon becomes a file with a leading underscore in the locked
		// file's directory.
		assertTrue(new File(data, "exam2/_reader").exists());
		// A second LOCKN on a lock that is already held fails.
		assertEquals("FAIL", call("LOCKN", "mellevex/exam2/image.dcm:reader", "10:12"));
		assertEquals("OK", call("ISLOCKED", "mellevex/exam2/image.dcm:reader", "10:12"));
		assertEquals("OK", call("UNLOCK", "mellevex/exam2/image.dcm:reader"));
		assertEquals("FAIL", call("ISLOCKED", "mellevex/exam2/image.dcm:reader", "10:12"));
		assertFalse(new File(data, "exam2/_reader").exists());

		assertEquals("OK", call("READY", "mellevex/exam2"));
		assertTrue(new File(data, "exam2/READY.OVL").exists());
	}

	@Test
	public void lockWaitGetsTheLockThatIsReleasedWhileItWaits() throws Exception
	{
		assertEquals("OK", call("WRITE", "mellevex/exam3/image.dcm", new byte[] { 1 }));
		assertEquals("OK", call("LOCKN", "mellevex/exam3/image.dcm:reader", "10:12"));
		// The unlocker releases after 700 ms, so LOCKNW has to block until then to answer OK.
		// Exceptions are swallowed here, which leaves the LOCKNW answer to decide the test.
		Thread unlocker = new Thread(() -> {
			try
			{
				Thread.sleep(700);
				call("UNLOCK", "mellevex/exam3/image.dcm:reader");
			}
			catch (Exception e)
			{
			}
		});
		unlocker.start();
		assertEquals("OK", call("LOCKNW", "mellevex/exam3/image.dcm:reader", "10:12"));
		// Joining makes sure the unlocker's request has finished before the lock file is checked
		// and the test ends.
		unlocker.join();
		assertTrue(new File(data, "exam3/_reader").exists());
	}

	@Test
	public void namesLeavingTheDataRootAnswerFail() throws Exception
	{
		// The file is placed beside the data folder, inside the temporary folder, so "../" from
		// the root reaches it.
		Files.write(new File(data.getParentFile(), "outside.txt").toPath(), new byte[] { 1 });
		assertEquals("FAIL", call("EXISTS", "mellevex/../outside.txt"));
		assertEquals("FAIL", call("DELETE", "mellevex/../outside.txt", "false"));
		assertTrue(new File(data.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void unknownFileAnswersFail() throws Exception
	{
		assertEquals("FAIL", call("EXISTS", "mellevex/nothing.dcm"));
		assertEquals("FAIL", call("DELETE", "mellevex/nothing.dcm", "false"));
		assertEquals("FAIL", call("RENAME", "mellevex/nothing.dcm", "mellevex/other.dcm"));
		assertEquals("FAIL", call("DIR", "mellevex/nothing"));
		// A missing file for FILE gives HTTP 404, not a serialized FAIL.
		assertEquals(404, post("FILE", "mellevex/nothing.dcm")[0]);
		assertEquals("FAIL", call("NOSUCHCOMMAND"));
	}
}
