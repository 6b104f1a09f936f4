import java.sql.Connection;
import java.sql.DriverManager;

import oda.jdbc.JdbcResultSet;

import bpm.fd.runtime.model.datas.MultiSeriesChartResultSet;

/**
 * The caller's part: runs a SELECT query (arguments: a JDBC URL and the query), hands its result
 * through the ODA stand-in to MultiSeriesChartResultSet, and prints the columns, the rows read
 * live, the rows replayed after close(), and what next() returns after a second close().
 */
public class MultiSeriesChartExample {

	public static void main(String[] args) throws Exception {
		Connection connection = DriverManager.getConnection(args[0]);
		MultiSeriesChartResultSet set = new MultiSeriesChartResultSet(
				new JdbcResultSet(connection.createStatement().executeQuery(args[1])));
		for (int i = 1; i <= set.getColumnCount(); i++) {
			System.out.println("column " + set.getColumnName(i) + " " + set.getColumnTypeName(i));
		}
		System.out.println("live:");
		printRows(set);
		set.close();
		System.out.println("replay:");
		printRows(set);
		set.close();
		System.out.println("next() after the second close: " + set.next());
		connection.close();
	}

	private static void printRows(MultiSeriesChartResultSet set) throws Exception {
		while (set.next()) {
			System.out.print("row " + set.getRow() + ":");
			for (int i = 1; i <= set.getColumnCount(); i++) {
				System.out.print(" " + set.getObject(i));
			}
			System.out.println();
		}
	}
}
