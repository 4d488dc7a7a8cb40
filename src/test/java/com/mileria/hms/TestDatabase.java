/*
 * Test support that rebuilds the databases from src/main/resources/schema.sql and runs SQL for the
 * tests. load opens a server connection with no default database, using the url and credentials in
 * database.properties. It then drops the database named in that url and the pharmacy database, and
 * runs the schema statements one by one. exec, rows and value each open their own DatabaseUtil
 * connection per call and close it before returning, so no state is kept between calls.
 */
package com.mileria.hms;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.mileria.core.util.DatabaseUtil;

/**
 * Builds both databases anew from the project's schema file, and runs test data.
 */
public class TestDatabase {

	/**
	 * Synchronized so that two callers cannot drop and rebuild the databases at the same time.
	 */
	public static synchronized void load() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = TestDatabase.class.getResourceAsStream("/database.properties")) {
			settings.load(in);
		}
		String url = settings.getProperty("url");
		// The name is the text between the last '/' and the '?'. For a url ending ".../hms?x=1"
		// this gives "hms", and the next line gives ".../?x=1", which keeps the query options but
		// names no database. A url without '?' after its last '/' makes substring throw.
		String name = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
		String server = url.substring(0, url.lastIndexOf('/') + 1) + url.substring(url.indexOf('?'));
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")),
				StandardCharsets.UTF_8);
		try (Connection conn = DriverManager.getConnection(server, settings.getProperty("user"),
				settings.getProperty("password")); Statement stmt = conn.createStatement()) {
			stmt.execute("drop database if exists " + name);
			stmt.execute("drop database if exists pharmacy");
			// Splits at a ';' followed only by whitespace up to a line break or the end of the
			// script, so a ';' in the middle of a line stays inside its statement.
			for (String sql : schema.split(";\\s*(\\r?\\n|$)")) {
				// Skips pieces that hold only comment lines or whitespace, such as the tail after
				// the last ';'. Comments are stripped only for this check; the statement runs as
				// written.
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
					stmt.execute(sql);
				}
			}
		}
	}

	public static void exec(String... sqls) throws Exception {
		try (Connection conn = DatabaseUtil.getConnection(); Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	/** The rows of a query, each with its columns joined by "|". */
	public static List<String> rows(String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection conn = DatabaseUtil.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					// getString gives null for SQL NULL, which StringBuilder appends as "null". A
					// row (5, NULL) therefore becomes "5|null".
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				out.add(b.toString());
			}
		}
		return out;
	}

	/** The first column of a query's first row, or null. */
	public static String value(String sql) throws Exception {
		try (Connection conn = DatabaseUtil.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			// Only the first row is read, and a first column that is SQL NULL also yields null.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
