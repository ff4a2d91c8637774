/*
 * Tests Merge5101.main end to end against the database named in /db.properties, and tests
 * matchPattern.isMatched directly. Each end-to-end test writes input files into a JUnit temp
 * directory and seeds the rows the task reads through the sql helper. It then runs main and checks
 * the files left behind, the task's row and the counts row. The tests share rows keyed by TABLE
 * and by task id, and they seed with replace statements, so a rerun overwrites those rows instead
 * of adding new ones.
 */
package main.merge_5101;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.edm.internal.JsonToMapConveter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Merge5101Test {

	private static final Logger logger = LoggerFactory.getLogger("Merge_5101");
	private static final int TABLE = 5101;
	/**
	 * part_1.csv and part_2.csv are expected to match this pattern, while other.csv must not.
	 */
	private static final String PARTS = json("[{'fileSegment':'Fixed Text','value':'part','delimiter':'_'},"
			+ "{'fileSegment':'Random Text','value':'#','delimiter':'.'},{'fileSegment':'ext','value':'csv','delimiter':null}]");

	@TempDir
	Path dir;

	private static String json(String text) {
		// This lets JSON be written in Java strings without escapes, but any apostrophe inside a
		// value also becomes a double quote.
		return text.replace('\'', '"');
	}

	private static List<Map<String, Object>> sql(String sql, Object... values) {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		for (int i = 0; i < values.length; i++) {
			// Values bind to placeholders 1, 2, and so on, so sql(q, 5101, "x") binds {1: 5101, 2:
			// "x"}.
			params.put(i + 1, values[i]);
		}
		// A failing statement throws RuntimeException, so a broken seed fails the test at once.
		return JsonToMapConveter.getQueryResult(logger, logger, 0, 0, 0, "test", sql, params, TABLE);
	}

	// Sets every row the task reads, runs it as the program does, and gives back its task row
	private Map<String, Object> run(int taskid, String staticName, String dynamicName, int header) throws Exception {
		String args = new JSONObject().put("bdi_attrib_1100", TABLE).put("file_name", "out.csv").put("file_path", dir.toString()).toString();
		sql("replace into bdi_tbl_34 (bdi_attrib_560, bdi_attrib_562) values (?, ?)", taskid, args);
		sql("replace into bdi_tbl_1071 values (?, ?)", TABLE, TABLE);
		// The insert has no column list, so the static and dynamic names depend on this value
		// order, and each test leaves one of them null.
		sql("replace into bdi_tbl_1161 values (?, 0, ?, ?)", TABLE, dynamicName, staticName);
		sql("replace into bdi_tbl_1043 (bdi_attrib_8000, bdi_attrib_883) values (?, ?)", TABLE, header);
		Merge5101.main(new String[] { Integer.toString(taskid), "1", "INFO" });
		// get(0) throws if the task row is absent.
		return sql("select bdi_attrib_569, bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = ?", taskid).get(0);
	}

	private void assertDone(Map<String, Object> task, List<String> lines) throws Exception {
		// On success the task row must hold 100 and a null message column.
		assertEquals(100, task.get("bdi_attrib_569"));
		assertNull(task.get("bdi_attrib_572"));
		Map<String, Object> counts = sql("select bdi_attrib_875, bdi_attrib_895 from bdi_tbl_1043 where bdi_attrib_8000 = ?", TABLE).get(0);
		// The line count is cast to long because the column is expected back as a Long, and the
		// second check compares against the byte size of out.csv.
		assertEquals((long) lines.size(), counts.get("bdi_attrib_875"));
		assertEquals(Files.size(dir.resolve("out.csv")), counts.get("bdi_attrib_895"));
	}

	@Test
	void mergesPartsWithOneHeaderOrKeepsEveryHeader() throws Exception {
		// The pass runs with header 1, then 0. Inputs are rewritten and out.csv is deleted each
		// time, because a merge removes the parts.
		for (int header = 1; header >= 0; header--) {
			Files.writeString(dir.resolve("part_1.csv"), "id,name\n1,a\n2,b\n");
			// part_2 has a blank line and no final newline. Header 1 expects one header plus four
			// rows, 5 lines, and header 0 keeps both headers, 6, so the blank line must not reach
			// the output.
			Files.writeString(dir.resolve("part_2.csv"), "id,name\n3,c\n\n4,d");
			Files.writeString(dir.resolve("other.csv"), "id,name\n9,z\n");
			Files.deleteIfExists(dir.resolve("out.csv"));
			Map<String, Object> task = run(1, null, PARTS, header);
			List<String> lines = Files.readAllLines(dir.resolve("out.csv"));
			assertEquals("id,name", lines.get(0));
			assertEquals(header == 1 ? 1 : 2, lines.stream().filter("id,name"::equals).count());
			assertEquals(header == 1 ? 5 : 6, lines.size());
			assertTrue(lines.containsAll(List.of("1,a", "2,b", "3,c", "4,d")));
			assertFalse(Files.exists(dir.resolve("part_1.csv")) || Files.exists(dir.resolve("part_2.csv")));
			assertTrue(Files.exists(dir.resolve("other.csv")));
			assertDone(task, lines);
		}
	}

	@Test
	void renamesASingleMatchingFile() throws Exception {
		Files.writeString(dir.resolve("sales.csv"), "id\n1\n2\n");
		// The name "Sales.CSV" must match sales.csv regardless of case, and the single match is
		// renamed to out.csv with its lines unchanged.
		Map<String, Object> task = run(2, "Sales.CSV", null, 1);
		assertFalse(Files.exists(dir.resolve("sales.csv")));
		List<String> lines = Files.readAllLines(dir.resolve("out.csv"));
		assertEquals(List.of("id", "1", "2"), lines);
		assertDone(task, lines);
	}

	@Test
	void marksTheTaskFailedWhenNothingMatchesOrThePatternIsUnreadable() throws Exception {
		Files.writeString(dir.resolve("other.csv"), "id\n1\n");
		// The first pattern runs with no part files present, and the second is not JSON at all.
		for (String dynamicName : new String[] { PARTS, "not a pattern" }) {
			Map<String, Object> task = run(3, null, dynamicName, 0);
			assertEquals(25, task.get("bdi_attrib_569"));
			// With TABLE 5101 this reads "Merge the file together 5101 Error".
			assertEquals("Merge the file together " + TABLE + " Error", task.get("bdi_attrib_572"));
			assertTrue(Files.exists(dir.resolve("other.csv")));
		}
		// A part that can't be read, or a table format that isn't a number, fails the task and keeps the parts
		Files.writeString(dir.resolve("part_1.csv"), "id\n1\n");
		Files.writeString(dir.resolve("part_2.csv"), "id\n2\n");
		// This directory matches the part pattern but cannot be read as a file.
		Files.createDirectory(dir.resolve("part_3.csv"));
		// Pass 0 fails on the directory. The directory is then removed and a 'Table Format' row
		// holding 'csv' is inserted under key 0, so pass 1 fails on that row. out.csv must be
		// absent both times.
		for (int format = 0; format < 2; format++) {
			Map<String, Object> task = run(3, null, PARTS, 0);
			assertEquals(25, task.get("bdi_attrib_569"));
			assertTrue(Files.exists(dir.resolve("part_1.csv")) && Files.exists(dir.resolve("part_2.csv")));
			assertFalse(Files.exists(dir.resolve("out.csv")));
			Files.deleteIfExists(dir.resolve("part_3.csv"));
			// Deleting first keeps the insert from adding a duplicate row.
			sql("delete from bdi_tbl_1420 where bdi_attrib_1803 = 0");
			sql("insert into bdi_tbl_1420 values (0, 'Table Format', 'csv')");
		}
		// This removes the row so later runs do not read it.
		sql("delete from bdi_tbl_1420 where bdi_attrib_1803 = 0");
		// A call with only two arguments is expected to throw.
		assertThrows(Exception.class, () -> Merge5101.main(new String[] { "3", "1" }));
	}

	@Test
	void matchesStaticAndDynamicNames() throws Exception {
		// Static names compare the whole name regardless of case, so a trailing ".bak" fails.
		assertTrue(matchPattern.isMatched("SALES.csv", "sales.CSV", null));
		assertFalse(matchPattern.isMatched("sales.csv.bak", "sales.csv", null));

		// The first name splits as sales _ 2024 01 31 - 24 _ abc _ 42 _ x9Y . csv. Both null and
		// 'No delimiter' join the next segment directly.
		String dynamicName = json("[{'fileSegment':'Fixed Text','value':'sales','delimiter':'_'},"
				+ "{'fileSegment':'Date Format','value':'YYYY','delimiter':'No delimiter'},"
				+ "{'fileSegment':'Date Format','value':'MM','delimiter':null},"
				+ "{'fileSegment':'Date Format','value':'DD','delimiter':'-'},"
				+ "{'fileSegment':'Date Format','value':'YY','delimiter':'_'},"
				+ "{'fileSegment':'Random Text','value':'*','delimiter':'_'},"
				+ "{'fileSegment':'Random Text','value':'#','delimiter':'_'},"
				+ "{'fileSegment':'Random Text','value':'#*','delimiter':'.'},"
				+ "{'fileSegment':'ext','value':'csv','delimiter':'No delimiter'}]");
		assertTrue(matchPattern.isMatched("sales_20240131-24_abc_42_x9Y.csv", null, dynamicName));
		assertTrue(matchPattern.isMatched("SALES_20241231-24_ABC_7_9.CSV", null, dynamicName));
		// Month 21 must be rejected, so the date parts are checked as a calendar date.
		assertFalse(matchPattern.isMatched("sales_20242131-24_abc_42_x9Y.csv", null, dynamicName));
		// '*' must accept letters only, '#' digits only, and '#*' a mix, as in x9Y and 9.
		assertFalse(matchPattern.isMatched("sales_20240131-24_ab1_42_x9Y.csv", null, dynamicName));
		assertFalse(matchPattern.isMatched("sales_20240131-24_abc_4a_x9Y.csv", null, dynamicName));
		// A missing fixed delimiter or a different extension must fail.
		assertFalse(matchPattern.isMatched("sales20240131-24_abc_42_x9Y.csv", null, dynamicName));
		assertFalse(matchPattern.isMatched("sales_20240131-24_abc_42_x9Y.txt", null, dynamicName));

		// An unknown segment type such as 'Serial' must throw rather than return false.
		assertThrows(Exception.class, () -> matchPattern.isMatched("sales.csv", null,
				json("[{'fileSegment':'Serial','value':'1','delimiter':null}]")));
	}
}
