/*
 * Wraps an ODA result set so its rows can be read twice: once live, then again from memory for
 * building a multi-series chart. While the source is open, next() advances it and caches each row
 * as typed values, and getters delegate to the source. The first close() reads and caches any rows
 * not yet read, closes the source and starts replay, where next() and the getters work from the
 * cached rows. A second close() drops the cache. Column metadata is copied at construction, so the
 * object stays usable as its own metadata after the source closes.
 */
package bpm.fd.runtime.model.datas;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Build the multi series chart result by retreiving all original rows at first,
 * then run the iterator.
 */
public class MultiSeriesChartResultSet implements IResultSet,
		IResultSetMetaData {

	/**
	 * Source result set; null once close() has run, which switches every method to replay mode.
	 */
	private IResultSet rs;

	/**
	 * Cached rows in read order, each holding one value per column at position index - 1.
	 */
	private List<List<Object>> datas = new ArrayList<List<Object>>();
	private Iterator<List<Object>> it;
	private List<Object> currentRow;
	/**
	 * Counts rows stepped through in replay and is never reset, so one replay pass numbers rows
	 * from 1.
	 */
	private int replayRow = 0;
	/**
	 * Set by each replay getter, since there is no source to answer wasNull() once it is closed.
	 */
	private boolean lastReadNull = false;
	private String[] columnNames;
	private String[] columnLabels;
	private String[] columnTypeNames;
	private int[] columnTypes;
	private int[] columnNullable;
	private int columnCount = 0;

	/**
	 * Copies all column metadata up front so getColumnType and the others keep working after the
	 * source is closed.
	 */
	public MultiSeriesChartResultSet(IResultSet rs) throws Exception {
		this.rs = rs;

		IResultSetMetaData rsmd = rs.getMetaData();
		columnCount = rsmd.getColumnCount();
		columnNames = new String[rsmd.getColumnCount()];
		columnLabels = new String[rsmd.getColumnCount()];
		columnTypeNames = new String[rsmd.getColumnCount()];
		columnTypes = new int[rsmd.getColumnCount()];
		columnNullable = new int[rsmd.getColumnCount()];

		// ODA column indexes are 1-based, while the arrays are 0-based.
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			columnNames[i] = rsmd.getColumnName(i + 1);
			columnLabels[i] = rsmd.getColumnLabel(i + 1);
			columnTypeNames[i] = rsmd.getColumnTypeName(i + 1);
			columnTypes[i] = rsmd.getColumnType(i + 1);
			columnNullable[i] = rsmd.isNullable(i + 1);
		}
	}

	public void close() throws OdaException {
		if (rs != null) {
			// Drains the source through next() so rows the caller never read still reach the cache
			// before the source closes.
			while (next()) {
			}
			rs.close();
			rs = null;
			// The iterator starts at the first cached row, so replay covers rows read live as well
			// as the drained ones.
			it = datas.iterator();
			currentRow = null;
		} else {
			it = null;
			currentRow = null;
			datas = null;
		}
	}

	/**
	 * Lookup by name is not supported here; callers must pass 1-based column indexes.
	 */
	public int findColumn(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public BigDecimal getBigDecimal(int index) throws OdaException {
		if (rs != null) {
			return rs.getBigDecimal(index);
		}

		// Converts the 1-based index to the cache position.
		lastReadNull = currentRow.get(index - 1) == null;
		return (BigDecimal) currentRow.get(index - 1);
	}

	public BigDecimal getBigDecimal(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public IBlob getBlob(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public IBlob getBlob(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public boolean getBoolean(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public boolean getBoolean(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public IClob getClob(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public IClob getClob(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public Date getDate(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public Date getDate(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public double getDouble(int index) throws OdaException {
		if (rs != null) {
			return rs.getDouble(index);
		}

		// The cast only succeeds for columns cached as Double, meaning NUMERIC, FLOAT, REAL or
		// DOUBLE columns whose read did not fail; a cached SQL NULL reads as 0.
		lastReadNull = currentRow.get(index - 1) == null;
		return lastReadNull ? 0 : (Double) currentRow.get(index - 1);
	}

	public double getDouble(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public int getInt(int index) throws OdaException {
		if (rs != null) {
			return rs.getInt(index);
		}

		lastReadNull = currentRow.get(index - 1) == null;
		// The cast works for TINYINT, INTEGER and SMALLINT values, and for BIGINT values that fit
		// in an int; a cached null reads as 0.
		return lastReadNull ? 0 : (Integer) currentRow.get(index - 1);
	}

	public int getInt(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		// Returns itself, so metadata calls are answered from the arrays copied in the constructor
		// in both phases.
		return this;
	}

	public Object getObject(int index) throws OdaException {
		if (rs != null) {
			return rs.getObject(index);
		}

		lastReadNull = currentRow.get(index - 1) == null;
		return currentRow.get(index - 1);
	}

	public Object getObject(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public int getRow() throws OdaException {

		if (rs != null) {
			return rs.getRow();
		}

		// In replay this is the current row's 1-based position in the cache, as the live phase
		// returns the source's row number.
		return replayRow;
	}

	public String getString(int index) throws OdaException {

		if (rs != null) {
			return rs.getString(index);
		}

		lastReadNull = currentRow.get(index - 1) == null;
		return (String) currentRow.get(index - 1);
	}

	public String getString(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public Time getTime(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public Time getTime(String columnName) throws OdaException {
		throw new NotImplementedException();
	}

	public Timestamp getTimestamp(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public Timestamp getTimestamp(String columnName) throws OdaException {

		throw new NotImplementedException();

	}

	public boolean next() throws OdaException {
		if (rs != null) {
			boolean hasRow = rs.next();
			if (hasRow) {
				// cache the current row of the underlying result set
				List<Object> row = new ArrayList<Object>();
				// Column count and types come from the copied metadata, so each cached row has
				// exactly columnCount entries.
				for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
					int columnType = getMetaData().getColumnType(i);
					Object val = null;
					try {
						switch (columnType) {
						case Types.BIGINT:
							// Read whole: a value outside the int range stays a BigDecimal.
							BigDecimal big = rs.getBigDecimal(i);
							// For example 42 gives longValue 42 and intValue 42 and becomes
							// Integer 42, while 3000000000 gives an intValue of -1294967296, which
							// differs, so it stays a BigDecimal.
							val = big != null && big.longValue() == big.intValue() ? big.intValue() : big;
							break;
						case Types.TINYINT:
						case Types.INTEGER:
						case Types.SMALLINT:
							val = rs.getInt(i);
							break;
						case Types.DECIMAL:
							val = rs.getBigDecimal(i);
							break;
						case Types.NUMERIC:
						case Types.FLOAT:
						case Types.REAL:
						case Types.DOUBLE:
							val = rs.getDouble(i);
							break;
						default:
							val = rs.getString(i);
						}
					} catch (Exception e) {
						// If the typed read throws, the value is cached as its string form
						// instead.
						val = rs.getString(i);
					}
					// A SQL NULL is cached as null, so that wasNull() can tell it in replay.
					if (rs.wasNull()) {
						val = null;
					}

					row.add(val);
				}
				datas.add(row);

			}
			return hasRow;
		} else {
			// Only reached after a second close() has cleared the iterator.
			if (it == null) {
				return false;
			}

			if (it.hasNext()) {
				currentRow = it.next();
				replayRow++;
				return true;
			}

			// No current row remains once replay has passed the last cached row.
			currentRow = null;
			return false;

		}
	}

	public void setMaxRows(int max) throws OdaException {
		// Forwarded only while the source is open; in replay the limit is ignored and every cached
		// row is returned.
		if (rs != null) {
			rs.setMaxRows(max);
		}
	}

	public boolean wasNull() throws OdaException {
		if (rs != null) {
			return rs.wasNull();
		}

		return lastReadNull;
	}

	public int getColumnCount() throws OdaException {

		return columnCount;
	}

	public int getColumnDisplayLength(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public String getColumnLabel(int index) throws OdaException {
		// Index is 1-based, as in the ODA interface.
		return columnLabels[index - 1];
	}

	public String getColumnName(int index) throws OdaException {
		return columnNames[index - 1];
	}

	public int getColumnType(int index) throws OdaException {
		return columnTypes[index - 1];
	}

	public String getColumnTypeName(int index) throws OdaException {
		return columnTypeNames[index - 1];
	}

	public int getPrecision(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public int getScale(int index) throws OdaException {
		throw new NotImplementedException();
	}

	public int isNullable(int index) throws OdaException {
		return columnNullable[index - 1];
	}

}
