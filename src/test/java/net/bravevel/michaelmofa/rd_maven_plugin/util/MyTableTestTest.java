/*
 * Checks what the selection window returns after OK: the row pick for each server and the forced
 * operation, if any.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import static net.bravevel.michaelmofa.rd_maven_plugin.Maven.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class MyTableTestTest {
	/**
	 * The six operation columns sit between the two leading columns and the last one.
	 */
	private static final String[] TITLE = { "序号", "服务器", "none", "stop", "start", "delete", "upload", "deploy", "进度" };

	private static MyTableTest window() {
		// Row h2 has both stop and upload checked; the test expects upload, the later column.
		Object[][] data = { //
				{ 1, "h1", false, false, false, false, false, true, 0 }, //
				{ 2, "h2", false, true, false, false, true, false, 0 } };
		return new MyTableTest(data, TITLE);
	}

	@Test
	void okKeepsRowPicksAndForcedOperation() throws Exception {
		Map<String, String> picks = new TreeMap<>();
		picks.put("h1", "deploy");
		picks.put("h2", "upload");

		MyTableTest forced = window();
		assertFalse(forced.isReady());
		// Two forced clicks are made, and the test expects the last one, stop, to win.
		click(forced, "start");
		click(forced, "stop");
		click(forced, "确定");
		assertTrue(forced.isReady());
		assertEquals("stop", forced.getIsEnforce());
		assertEquals(picks, forced.getServerList());
		forced.dispose();

		MyTableTest plain = window();
		// OK with no forced click leaves getIsEnforce null but still returns the row picks.
		click(plain, "确定");
		assertNull(plain.getIsEnforce());
		assertEquals(picks, plain.getServerList());
		plain.dispose();
	}
}
