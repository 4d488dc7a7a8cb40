package com.mileria.core.ui;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves a screen's data on the caller's connection: no commit, rollback or close.
 * Throws on failure. Screens: "20" clinical request, "11" bill.
 */
public class SaveMasters {

	public Map<String, String> saveData(Connection conn, Map<String, Object> saveData, String screenCode,
			String operation) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if ("20".equals(screenCode)) {
			saveClinicalRequest(conn, saveData, result);
		} else if ("11".equals(screenCode)) {
			saveBill(conn, saveData, result);
		} else {
			throw new IllegalArgumentException("Unknown screen " + screenCode);
		}
		return result;
	}

	private void saveClinicalRequest(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		throw new UnsupportedOperationException("screen 20");
	}

	private void saveBill(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		throw new UnsupportedOperationException("screen 11");
	}
}
