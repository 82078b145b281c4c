/*
 * Checks Cmd's JSON wire form. A compiled command parses back with the same type, cid and values.
 * add refuses null or empty keys, null values and unknown "cmd" names, while a known name changes
 * the type. parse gives null for bad JSON, for JSON null and for an unknown or missing command
 * name, and throws ClassCastException for an array.
 */
package com.velberel.element.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CmdTest {

	@Test
	public void compileThenParseKeepsTypeCidAndValues() {
		Cmd cmd = new Cmd(CmdType.JOIN);
		cmd.add("it", 5L);
		cmd.add("prp", "t");
		String wire = cmd.compile();
		// The wire form is a single line ending in a newline, and getDatalen counts the whole
		// string, newline included.
		assertTrue(wire.endsWith("}\n"));
		assertEquals(wire.length(), cmd.getDatalen());

		Cmd back = Cmd.parse(wire);
		assertEquals(CmdType.JOIN, back.getCmdType());
		assertEquals(cmd.cid, back.cid);
		assertEquals(5L, back.get("it"));
		assertEquals("t", back.get("prp"));
		assertTrue(back.isValid());
	}

	@Test
	public void addRejectsNullsAndUnknownCommandNames() {
		Cmd cmd = new Cmd(CmdType.MSG);
		assertFalse(cmd.add("m", null));
		assertFalse(cmd.add(null, "x"));
		assertFalse(cmd.add("", "x"));
		assertNull(cmd.get("m"));
		assertFalse(cmd.add("cmd", "nosuch"));
		assertFalse(cmd.isValid());
		assertTrue(cmd.add("cmd", "mv"));
		assertEquals(CmdType.MOVE, cmd.getCmdType());
	}

	@Test
	public void parseErrors() {
		assertNull(Cmd.parse("{not json"));
		assertNull(Cmd.parse("null"));
		assertNull(Cmd.parse("{\"cmd\":\"nosuch\",\"ci\":1}"));
		assertNull(Cmd.parse("{\"ci\":1}"));
		try {
			Cmd.parse("[1]");
			fail("an array is not a command");
		} catch (ClassCastException expected) {
		}
	}
}
