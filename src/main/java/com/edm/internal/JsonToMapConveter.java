/*
 * Runs one SQL statement per call on a new connection built from the url, user and password in the
 * classpath resource /db.properties. getQueryResult does all database work. execUpdateSQL calls it
 * and discards the rows, and updateTaskDetails builds positional parameters for one of two task
 * update statements and passes them to execUpdateSQL. Any IOException or SQLException is logged to
 * both loggers and rethrown as RuntimeException, so a returned list means the statement ran.
 */
package com.edm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import main.merge_5101.CONSTANTS_5101;

public class JsonToMapConveter
{
	// Runs sql with params bound by position; a query gives one map per row, keyed by column label
	public static List<Map<String, Object>> getQueryResult(Logger logger, Logger fileloger, int taskid, int attemptno, int stepno,
			String stepdetail, String sql, LinkedHashMap<Integer, Object> params, int serviceid)
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Properties props = new Properties();
		// A missing resource gives a null stream, and load then throws NullPointerException, which
		// the catch below does not handle.
		try (InputStream input = JsonToMapConveter.class.getResourceAsStream("/db.properties")) {
			props.load(input);
			try (Connection con = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
					PreparedStatement ps = con.prepareStatement(sql)) {
				if (params != null) {
					for (Map.Entry<Integer, Object> param : params.entrySet()) {
						// Keys are the 1-based placeholder indexes, so {1: taskid} binds the first
						// ?.
						ps.setObject(param.getKey(), param.getValue());
					}
				}
				// execute returns false when the statement gives an update count, so updates
				// return an empty list.
				if (ps.execute()) {
					try (ResultSet rs = ps.getResultSet()) {
						ResultSetMetaData md = rs.getMetaData();
						while (rs.next()) {
							Map<String, Object> row = new LinkedHashMap<String, Object>();
							for (int i = 1; i <= md.getColumnCount(); i++) {
								// Labels follow SQL aliases, and a repeated label overwrites the
								// earlier column in the row.
								row.put(md.getColumnLabel(i), rs.getObject(i));
							}
							rows.add(row);
						}
					}
				}
			}
		} catch (IOException | SQLException e) {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			logger.error(taskid + "," + attemptno + "," + stepno + "," + stepdetail + "," + e.getMessage() + ",0,41000,1");
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new RuntimeException(e);
		}
		return rows;
	}

	public static void execUpdateSQL(Logger logger, Logger fileloger, int taskid, int attemptno, int stepno,
			String stepdetail, String sql, LinkedHashMap<Integer, Object> params, int serviceid)
	{
		getQueryResult(logger, fileloger, taskid, attemptno, stepno, stepdetail, sql, params, serviceid);
	}

	// Marks the task done on "Success", else failed with the message
	public static void updateTaskDetails(Logger fileloger, String status, int taskid, String serviceType, String message, int serviceid)
	{
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		// A null status throws here, and any other text, even "success", takes the error branch.
		if (status.equals("Success")) {
			params.put(1, taskid);
			execUpdateSQL(fileloger, fileloger, taskid, 0, 0, serviceType, CONSTANTS_5101.UPDATE_SUCCESS_TASKS, params, serviceid);
		} else {
			// The message is bound before taskid, and this order has to match the placeholders of
			// UPDATE_ERROR_TASKS.
			params.put(1, message);
			params.put(2, taskid);
			execUpdateSQL(fileloger, fileloger, taskid, 0, 0, serviceType, CONSTANTS_5101.UPDATE_ERROR_TASKS, params, serviceid);
		}
	}
}
