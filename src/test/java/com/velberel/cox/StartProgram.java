package com.velberel.cox;

import org.junit.Test;

/** The README's start command: the stand-in server, then MainActivity logging in as a guest. */
public class StartProgram extends AppTestBase {
	@Test
	public void start() throws Exception {
		login();
		idle(1000);
		System.out.println("=== The screen shows ===\n" + screenTexts() + "=== end ===");
		String png = System.getProperty("build.dir", "target") + "/screen.png";
		savePng(png);
		System.out.println("Window saved as " + png);
	}
}
