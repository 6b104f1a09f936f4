/*
 * getMetaData() fetches the JDBC metadata once per call and returns a view that queries it on each
 * question. next() checks the setMaxRows() limit against the JDBC row number before moving the
 * cursor.
 */
package oda.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.impl.SimpleResultSet;
import org.eclipse.datatools.connectivity.oda.impl.SimpleResultSetMetaData;

/**
 * Stand-in for an ODA JDBC driver's result set: the ODA IResultSet that a caller hands to
 * MultiSeriesChartResultSet, over a java.sql.ResultSet. Only the members that class calls are
 * written; each hands on to JDBC, an SQLException becoming an OdaException.
 */
public class JdbcResultSet extends SimpleResultSet {

	interface Jdbc<T> {
		T call() throws SQLException;
	}

	static <T> T jdbc(Jdbc<T> c) throws OdaException {
		try {
			return c.call();
		} catch (SQLException e) {
			throw new OdaException(e);
		}
	}

	private final ResultSet rs;

	public JdbcResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		final ResultSetMetaData md = jdbc(() -> rs.getMetaData());
		return new SimpleResultSetMetaData() {
			public int getColumnCount() throws OdaException {
				return jdbc(() -> md.getColumnCount());
			}

			public String getColumnName(int index) throws OdaException {
				return jdbc(() -> md.getColumnName(index));
			}

			public String getColumnLabel(int index) throws OdaException {
				return jdbc(() -> md.getColumnLabel(index));
			}

			public int getColumnType(int index) throws OdaException {
				return jdbc(() -> md.getColumnType(index));
			}

			public String getColumnTypeName(int index) throws OdaException {
				return jdbc(() -> md.getColumnTypeName(index));
			}

			public int isNullable(int index) throws OdaException {
				return jdbc(() -> md.isNullable(index));
			}
		};
	}

	public boolean next() throws OdaException {
		// setMaxRows() stops the read after that many rows; 0 means no limit.
		return jdbc(() -> (getMaxRows() <= 0 || rs.getRow() < getMaxRows()) && rs.next());
	}

	public int getRow() throws OdaException {
		return jdbc(() -> rs.getRow());
	}

	public void close() throws OdaException {
		jdbc(() -> {
			rs.close();
			return null;
		});
	}

	public String getString(int index) throws OdaException {
		return jdbc(() -> rs.getString(index));
	}

	public int getInt(int index) throws OdaException {
		return jdbc(() -> rs.getInt(index));
	}

	public double getDouble(int index) throws OdaException {
		return jdbc(() -> rs.getDouble(index));
	}

	public BigDecimal getBigDecimal(int index) throws OdaException {
		return jdbc(() -> rs.getBigDecimal(index));
	}

	public Object getObject(int index) throws OdaException {
		return jdbc(() -> rs.getObject(index));
	}

	public boolean wasNull() throws OdaException {
		return jdbc(() -> rs.wasNull());
	}
}
