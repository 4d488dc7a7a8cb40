/*
 * Saves one screen's form data by screen code and returns the numbers it used. The number comes
 * first because the header and every grid line carry it, so nextNumber runs before insertHeader
 * and insertLines. Both inserts bind values by position, so each key array must match the column
 * order of its SQL. An unknown code throws before anything is written. Each step runs on the
 * connection it is given, so the work is only undone if the caller rolls that connection back.
 */
package com.mileria.core.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves a screen's data on the caller's connection: no commit, rollback or close.
 * Throws on failure. Screens: "20" clinical request, "11" bill.
 */
public class SaveMasters {

	public Map<String, String> saveData(Connection conn, Map<String, Object> saveData, String screenCode,
			String operation) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		// The constant goes first in equals, so a null screenCode matches no screen and ends in
		// the exception below.
		if ("20".equals(screenCode)) {
			saveClinicalRequest(conn, saveData, result);
		} else if ("11".equals(screenCode)) {
			saveBill(conn, saveData, result);
		} else {
			throw new IllegalArgumentException("Unknown screen " + screenCode);
		}
		return result;
	}

	/**
	 * Screen "20": one clinical request (status 1) with its tests from billgrid_data, under a new
	 * number from tran_seq_no (tran_id 20) that is also the request's bill number.
	 */
	private void saveClinicalRequest(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		// The request's own number is also its bill number and the key of every detail line, so
		// one counter value is used three times.
		String code = nextNumber(conn, "update tran_seq_no set seq_no=seq_no+1 where tran_id=20",
				"select seq_no from tran_seq_no where tran_id=20", null);
		// Parameters 1 and 2 are both the new number, and the 18 keys fill 3 to 20. Status and
		// added date are written in the SQL, and billdate must be in day/month/year form for
		// STR_TO_DATE.
		insertHeader(conn, "insert into clinical_request_header(crh_no,crh_bill_no,"
				+ "crh_status,crh_date,crh_branchcode,crh_bucode,crh_bill_type,crh_patient_code,crh_patient_name,"
				+ "crh_patient_no,crh_patient_age,crh_patient_gender,crh_hospreg_code,crh_cash_amount,"
				+ "crh_credit_amount,crh_card_amount,crh_sponsor_amount,crh_tender_amount,crh_balance_amount,"
				+ "crh_total_amount,crh_added_by,crh_added_date) values(?,?,1,STR_TO_DATE(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,now())", code, code,
				new String[] { "billdate", "branchcode", "bucode", "billtype", "patientcode", "patientname", "ipno",
						"patientage", "gender", "hospregcode", "cashamount", "creditamount", "cardamount", "sponsoramount",
						"tenderamount", "balanceamount", "totalamt", "userid" }, saveData);
		// Branch, number and business unit are the same for every line and take parameters 1 to 3.
		// Each grid map then fills 4 to 8 in the order test code, rate, quantity, amount, serial
		// number.
		insertLines(conn, "insert into clinical_request_detail(crd_branchcode,crd_no,"
				+ "crd_bucode,crd_test_code,crd_test_rate,crd_test_qty,crd_test_amount,crd_sno) values(?,?,?,?,?,?,?,?)",
				(List<?>) saveData.get("billgrid_data"),
				new String[] { (String) saveData.get("branchcode"), code, (String) saveData.get("bucode") },
				new String[] { "productcode", "rate", "quantity", "amount", "sno" });
		result.put("code", code);
	}

	/**
	 * Screen "11": one bill (status 1) with its tests from billgrid_data. The bill key
	 * (tran_seq_no 11) and per-branch bill number (tran_bill_seq_no 11) are taken when they are
	 * missing or "0".
	 */
	private void saveBill(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		String branch = (String) saveData.get("branchcode");
		String code = (String) saveData.get("code");
		// A given non-zero code is kept, so the bill is inserted under it and no counter advances.
		if (code == null || "0".equals(code)) {
			code = nextNumber(conn, "update tran_seq_no set seq_no=seq_no+1 where tran_id=11",
					"select seq_no from tran_seq_no where tran_id=11", null);
		}
		String billNo = (String) saveData.get("billno");
		if (billNo == null || "0".equals(billNo)) {
			// The bill number counts per branch, so the branch binds the one parameter of both the
			// update and the select.
			billNo = nextNumber(conn, "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=11",
					"select seq_no from tran_bill_seq_no where branchcode=? and tran_id=11", branch);
		}
		// The result holds both numbers, whether taken from saveData or from the counters.
		result.put("code", code);
		result.put("billno", billNo);
		// The key and bill number take parameters 1 and 2, and the 21 keys fill 3 to 23. A form
		// without a grid still gets its header row.
		insertHeader(conn, "insert into bill_header(bh_no,bh_bill_no,bh_branchcode,bh_bucode,bh_date,bh_bill_type,"
				+ "bh_patient_code,bh_patient_name,bh_patient_no,bh_patient_age,bh_patient_gender,bh_consulting_dr,bh_referral_dr,bh_sponsor_code,"
				+ "bh_hospreg_code,bh_cash_amount,bh_credit_amount,bh_card_amount,bh_sponsor_amount,bh_service_charge,bh_total_amount,bh_net_amount,"
				+ "bh_added_by,bh_status,bh_added_date) values(?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,now())",
				code, billNo,
				new String[] { "branchcode", "bucode", "billdate", "billtype", "patientcode", "patientname", "ipno",
						"patientage", "gender", "doctorcode", "referralcode", "sponsorcode", "hospregcode", "cashamount",
						"creditamount", "cardamount", "sponsoramount", "srvchgamount", "totalamt", "netamount", "userid" },
				saveData);
		List<?> grid = (List<?>) saveData.get("billgrid_data");
		if (grid != null) {
			// Here the serial number comes before the test code, matching bd_sno's place in the
			// column list.
			insertLines(conn, "insert into bill_detail(bd_branchcode,bd_no,bd_sno,bd_test_code,bd_test_rate,bd_test_qty,"
					+ "bd_test_amount) values(?,?,?,?,?,?,?)", grid, new String[] { branch, code },
					new String[] { "sno", "productcode", "rate", "quantity", "amount" });
		}
	}

	/** Inserts a header: the key and the number first, then the named values of saveData. */
	private void insertHeader(Connection conn, String sql, String key, String number, String[] fields,
			Map<String, Object> saveData) throws SQLException {
		try (PreparedStatement header = conn.prepareStatement(sql)) {
			header.setString(1, key);
			header.setString(2, number);
			for (int i = 0; i < fields.length; i++) {
				// Each value is cast to String, so form values must arrive as strings.
				header.setString(i + 3, (String) saveData.get(fields[i]));
			}
			header.executeUpdate();
		}
	}

	/** Inserts a row per grid line: the leading values first, then the named values of the line. */
	private void insertLines(Connection conn, String sql, List<?> grid, String[] leading, String[] fields)
			throws SQLException {
		// One statement serves every line, and all parameters are bound again on each pass, so no
		// value carries over from the line before.
		try (PreparedStatement detail = conn.prepareStatement(sql)) {
			for (Object row : grid) {
				Map<?, ?> line = (Map<?, ?>) row;
				for (int i = 0; i < leading.length; i++) {
					detail.setString(i + 1, leading[i]);
				}
				for (int i = 0; i < fields.length; i++) {
					detail.setString(leading.length + i + 1, (String) line.get(fields[i]));
				}
				detail.executeUpdate();
			}
		}
	}

	/** Takes the next number: update +1, then select, on the caller's connection. */
	private String nextNumber(Connection conn, String update, String select, String branch) throws SQLException {
		try (PreparedStatement upd = conn.prepareStatement(update); PreparedStatement sel = conn.prepareStatement(select)) {
			if (branch != null) {
				upd.setString(1, branch);
				sel.setString(1, branch);
			}
			// The increment runs before the read, so the value returned is the new one: a seq_no
			// of 41 becomes 42, and 42 is returned.
			upd.executeUpdate();
			try (ResultSet rs = sel.executeQuery()) {
				// When no counter row exists for the id (or branch), the update changes nothing
				// and the select finds no row, so this throws.
				if (!rs.next()) {
					throw new SQLException("No numbering row: " + select);
				}
				return rs.getString(1);
			}
		}
	}
}
