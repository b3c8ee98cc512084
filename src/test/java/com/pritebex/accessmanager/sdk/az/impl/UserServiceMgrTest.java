/*
 * JUnit tests drive the user service from UserServiceMgr against a local AccessManagerStub
 * process. That process is launched once before the class with the running JVM's own java binary
 * and destroyed after. Each case signs in through authenticate, then checks info codes, tokens,
 * token validity, attributes or logout, with expectations tied to the users the stub loads. The
 * server-down test stops the shared process and restarts it in finally, so later tests still find
 * it.
 */
package com.pritebex.accessmanager.sdk.az.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pritebex.accessmanager.sdk.az.PriteBexUserService;
import com.pritebex.accessmanager.sdk.az.model.PriteBexUser;

/**
 * The SDK's jobs through UserServiceMgr.getUserService(), against the stand-in
 * stubs/AccessManagerStub.java, which these tests start.
 */
public class UserServiceMgrTest {
	private static Process stub;
	/**
	 * JUnit creates a new instance for every test method, so getUserService() runs once per test.
	 */
	private final PriteBexUserService userService = UserServiceMgr.getUserService();

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "stubs/AccessManagerStub.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Echoes the stub's output until the line containing "listening", which the stub prints
		// only after its server starts, so no request goes out early; if the process dies first,
		// readLine gives null and the loop ends.
		for (String line = out.readLine(); line != null && !line.contains("listening"); line = out.readLine()) {
			System.out.println(line);
		}
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.destroy();
		// Waiting for the exit lets the port be released before startStub binds it again.
		stub.waitFor();
	}

	private String signIn() throws Exception {
		return signIn("alice");
	}

	private String signIn(String userName) throws Exception {
		return this.userService.authenticate(userName, "secret").getSsotoken();
	}

	@Test
	public void authenticate() throws Exception {
		PriteBexUser user = this.userService.authenticate("alice", "secret");
		assertEquals("success", user.getUserAttr("info_code"));
		assertEquals("alice", user.getUserID());
		assertNotNull(user.getSsotoken());

		user = this.userService.authenticate("alice", "wrong");
		assertEquals("info_1007", user.getUserAttr("info_code"));
		assertNull(user.getSsotoken());
	}

	@Test
	public void authenticateStopsAtTheEsbCheck() throws Exception {
		PriteBexUser user = this.userService.authenticate("bob", "secret");
		assertEquals("info_1003", user.getUserAttr("info_code"));
		assertNull(user.getSsotoken());

		user = this.userService.authenticate("carol", "secret");
		assertNull(user.getUserAttr("info_code"));
		assertNull(user.getSsotoken());

		user = this.userService.authenticate("dave", "secret");
		assertEquals("info_1005&2", user.getUserAttr("info_code"));
		assertNull(user.getSsotoken());

		user = this.userService.authenticate("erin", "secret");
		assertEquals("info_1006", user.getUserAttr("info_code"));
		assertNull(user.getSsotoken());
	}

	@Test
	public void authenticateWithServersDown() throws Exception {
		// With the stub down, both the ESB and the access manager calls fail, and the service is
		// expected to report info_1007, the same code as a wrong password.
		stopStub();
		try {
			PriteBexUser user = this.userService.authenticate("alice", "secret");
			assertEquals("info_1007", user.getUserAttr("info_code"));
			assertNull(user.getSsotoken());
		} finally {
			// Restarting in finally keeps a server up for whichever tests JUnit runs after this
			// one, even when an assertion fails.
			startStub();
		}
	}

	@Test
	public void isTokenValid() throws Exception {
		assertTrue(this.userService.isTokenValid(signIn()));
		assertFalse(this.userService.isTokenValid("unknown-token"));
		// frank's uid comes back with an empty values list
		assertTrue(this.userService.isTokenValid(signIn("frank")));
	}

	@Test
	public void getAttributes() throws Exception {
		PriteBexUser user = this.userService.getAttributes(signIn());
		assertEquals("alice", user.getUserAttr("uid"));
		assertEquals("alice@example.com", user.getUserAttr("mail"));
		assertEquals("Alice Liu", user.getUserAttr("cn"));

		// The empty values list is expected to come back as an empty string rather than null.
		assertEquals("", this.userService.getAttributes(signIn("frank")).getUserAttr("uid"));
	}

	@Test
	public void logout() throws Exception {
		String token = signIn();
		this.userService.logout(token);
		// A token that validated on sign-in must stop validating once logged out.
		assertFalse(this.userService.isTokenValid(token));
	}
}
