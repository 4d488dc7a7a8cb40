package com.mileria.core.ui;

import java.sql.Connection;
import java.util.Map;

/**
 * A screen's own save logic, run on the caller's connection.
 */
public interface SaveMasterInterface {

	/**
	 * screenCode and operation are passed through as the caller received them.
	 */
	String executeMaster(Connection conn, String screenCode, String operation, Map<String, Object> saveData);
}
