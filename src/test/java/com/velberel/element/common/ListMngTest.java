/*
 * The main thread keeps calling sortByIds while another thread adds and removes 38,000 extra ids.
 * Afterwards no exception may have escaped that thread, the 1,000 originals must remain and
 * sorting must put id 1 first.
 */
package com.velberel.element.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListMngTest {

	@Test
	public void sortingWhileAnotherThreadAddsAndRemovesKeepsTheList() throws Exception {
		ListMng<CoreObject> users = new ListMng<CoreObject>();
		for (long id = 1000; id > 0; id--) users.add(item(id));
		Throwable[] failed = new Throwable[1];
		Thread other = new Thread(() -> {
			for (long id = 2000; id < 40000; id++) {
				users.add(item(id));
				users.remove(id);
			}
		});
		// An exception in the other thread would not fail the test by itself, so the handler
		// stores it for the assert.
		other.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
		other.start();
		while (other.isAlive()) users.sortByIds();
		assertEquals(null, failed[0]);
		assertEquals(1000, users.size());
		users.sortByIds();
		assertEquals(Long.valueOf(1), users.getWithRow(0).getId());
	}

	private static CoreObject item(long id) {
		CoreObject o = new CoreObject();
		o.setId(id);
		return o;
	}
}
