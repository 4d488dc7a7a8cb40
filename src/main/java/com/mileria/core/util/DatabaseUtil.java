package com.mileria.core.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out a new JDBC connection per call, with autocommit on, to the database
 * named in database.properties.
 */
public class DatabaseUtil {

	private static final Properties settings = new Properties();

	static {
		// The leading slash reads from the class-path root. A missing file makes the load fail and
		// leaves the class unusable.
		try (InputStream in = DatabaseUtil.class.getResourceAsStream("/database.properties")) {
			settings.load(in);
			// Registers the MySQL driver before any connection is asked for.
			Class.forName("com.mysql.cj.jdbc.Driver");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
				settings.getProperty("password"));
	}
}
