package com.velberel.cox;

import org.junit.Test;

import stubserver.GameServer;

/** The README's start command: the stand-in server, then MainActivity logging in as a guest. */
public class StartProgram extends AppTestBase {
	@Test
	public void start() throws Exception {
		// The program's own port, as a device would use it.
		server = new GameServer(7120);
		server.start();
		startAndLogIn();
		idle(1000);
		System.out.println("=== The screen shows ===\n" + screenTexts() + "=== end ===");
		String png = System.getProperty("build.dir", "target") + "/screen.png";
		savePng(png);
		System.out.println("Window saved as " + png);
	}
}
