/*
 * Tests MultiSeriesChartResultSet over an in-memory H2 table of three rows, the first and third
 * identical. The tests cover five things: metadata that still answers after close(), reads before
 * close() that pass through to the JDBC source under setMaxRows, a first close() that caches the
 * rows and replays them from the first, a second close() that empties the cache, and members that
 * throw NotImplementedException. Each test gets a new connection, and so a new table.
 */
package bpm.fd.runtime.model.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import oda.jdbc.JdbcResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class MultiSeriesChartResultSetTest {

	private Connection connection;

	@Before
	public void createChartTable() throws Exception {
		// An unnamed in-memory H2 database exists only for this connection, so closeConnection()
		// discards the table.
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		// Row one holds a NULL ratio for the wasNull checks, and row two's big value, 3000000000,
		// is above the int maximum of 2147483647.
		connection.createStatement().execute("CREATE TABLE chart(category VARCHAR(10) NOT NULL,"
				+ " series INT, amount DECIMAL(10, 2), ratio DOUBLE, big BIGINT);"
				+ " INSERT INTO chart VALUES ('A', 1, 1.50, NULL, 10),"
				+ " ('B', 2, 2.50, 0.5, 3000000000), ('A', 1, 1.50, NULL, 10)");
	}

	@After
	public void closeConnection() throws Exception {
		connection.close();
	}

	/**
	 * The where text is appended directly, so it must be empty or begin with a space.
	 */
	private MultiSeriesChartResultSet open(String where) throws Exception {
		return new MultiSeriesChartResultSet(new JdbcResultSet(connection.createStatement()
				.executeQuery("SELECT * FROM chart" + where)));
	}

	@Test
	public void wrapCopiesMetadataThatOutlivesTheSource() throws Exception {
		MultiSeriesChartResultSet set = open("");
		// The set acts as its own metadata, and the asserts after close() show that these answers
		// do not need the source.
		assertSame(set, set.getMetaData());
		set.close();
		assertEquals(5, set.getColumnCount());
		assertEquals("CATEGORY", set.getColumnName(1));
		assertEquals("RATIO", set.getColumnLabel(4));
		assertEquals(Types.DECIMAL, set.getColumnType(3));
		assertEquals("BIGINT", set.getColumnTypeName(5));
		// CATEGORY is declared NOT NULL while SERIES has no constraint, so the two report
		// different nullability.
		assertEquals(ResultSetMetaData.columnNoNulls, set.isNullable(1));
		assertEquals(ResultSetMetaData.columnNullable, set.isNullable(2));
	}

	@Test
	public void liveReadPassesToTheSource() throws Exception {
		MultiSeriesChartResultSet set = open("");
		// With a limit of 2, the third row is never returned, so next() gives false at the end
		// despite three stored rows.
		set.setMaxRows(2);
		assertTrue(set.next());
		assertEquals(1, set.getRow());
		// A NULL double reads as 0, and only wasNull() tells it apart from a real zero.
		assertEquals(0, set.getDouble(4), 0);
		assertTrue(set.wasNull());
		assertTrue(set.next());
		assertEquals(2, set.getRow());
		assertEquals("B", set.getString(1));
		assertEquals(2, set.getInt(2));
		assertEquals(new BigDecimal("2.50"), set.getBigDecimal(3));
		assertEquals(0.5, set.getDouble(4), 0);
		// A live getObject gives the driver's Long for BIGINT, whereas the replay in the next test
		// holds a BigDecimal.
		assertEquals(3000000000L, set.getObject(5));
		assertFalse(set.next());
	}

	@Test
	public void firstCloseMidReadCachesTheRestAndReplaysFromTheFirstRow() throws Exception {
		MultiSeriesChartResultSet set = open("");
		assertTrue(set.next());
		assertTrue(set.next());
		// Closing after two rows still replays all three from 'A', so rows already read are kept
		// too.
		set.close();
		assertTrue(set.next());
		assertEquals("A", set.getString(1));
		assertTrue(set.next());
		assertTrue(set.next());
		assertFalse(set.next());
	}

	@Test
	public void replayReadsCachedValuesByTheirType() throws Exception {
		MultiSeriesChartResultSet set = open("");
		set.close();
		// This limit of 1 does not stop the replay, which returns all three rows.
		set.setMaxRows(1);
		assertTrue(set.next());
		assertEquals(1, set.getRow());
		assertEquals(0, set.getDouble(4), 0);
		assertTrue(set.wasNull());
		// The value 10 fits an int and reads back with getInt, while 3000000000 fails with a cast
		// error further down.
		assertEquals(10, set.getInt(5));
		assertFalse(set.wasNull());
		assertTrue(set.next());
		assertEquals(2, set.getRow());
		assertEquals("B", set.getString(1));
		assertEquals(2, set.getInt(2));
		assertEquals(new BigDecimal("2.50"), set.getBigDecimal(3));
		assertEquals(0.5, set.getDouble(4), 0);
		// A BIGINT too big for an int is cached whole, as a BigDecimal.
		assertEquals(new BigDecimal("3000000000"), set.getBigDecimal(5));
		assertThrows(ClassCastException.class, () -> set.getInt(5));
		assertTrue(set.next());
		assertEquals(3, set.getRow());
		assertFalse(set.next());
	}

	@Test
	public void secondCloseDropsTheCache() throws Exception {
		MultiSeriesChartResultSet set = open("");
		set.close();
		set.close();
		// The cache is gone before any row was replayed.
		assertFalse(set.next());
	}

	@Test
	public void emptyResultReplaysNothing() throws Exception {
		// No row has series above 2.
		MultiSeriesChartResultSet set = open(" WHERE series > 2");
		assertFalse(set.next());
		set.close();
		assertFalse(set.next());
	}

	@Test
	public void unsupportedMembersStaySo() throws Exception {
		MultiSeriesChartResultSet set = open("");
		assertThrows(NotImplementedException.class, () -> set.getString("CATEGORY"));
		assertThrows(NotImplementedException.class, () -> set.getPrecision(1));
	}
}
