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
		String insertBillHeader = "insert into bill_header(bh_no,bh_bill_no,bh_branchcode,bh_bucode,bh_date,bh_bill_type,"
				+ "bh_patient_code,bh_patient_name,bh_patient_no,bh_patient_age,bh_patient_gender,bh_consulting_dr,bh_referral_dr,bh_sponsor_code,"
				+ "bh_hospreg_code,bh_cash_amount,bh_credit_amount,bh_card_amount,bh_sponsor_amount,bh_service_charge,bh_total_amount,bh_net_amount,"
				+ "bh_added_by,bh_status,bh_added_date) values(?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,now())";
		String insertBillDetail = "insert into bill_detail(bd_branchcode,bd_no,bd_sno,bd_test_code,bd_test_rate,bd_test_qty,bd_test_amount)"
				+ " values(?,?,?,?,?,?,?)";
		// bill key (tran_seq_no 11) and per-branch bill number (tran_bill_seq_no 11): "0" takes the next one
		String[][] numbering = {
				{ "code", "update tran_seq_no set seq_no=seq_no+1 where tran_id=11",
						"select seq_no from tran_seq_no where tran_id=11" },
				{ "billno", "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=11",
						"select seq_no from tran_bill_seq_no where branchcode=? and tran_id=11" } };
		String branch = (String) saveData.get("branchcode");
		for (String[] number : numbering) {
			String value = (String) saveData.get(number[0]);
			if (value == null || "0".equals(value)) {
				try (java.sql.PreparedStatement upd = conn.prepareStatement(number[1]);
						java.sql.PreparedStatement sel = conn.prepareStatement(number[2])) {
					if (number[1].contains("?")) {
						upd.setString(1, branch);
						sel.setString(1, branch);
					}
					upd.executeUpdate();
					try (java.sql.ResultSet rs = sel.executeQuery()) {
						if (!rs.next()) {
							throw new java.sql.SQLException("No numbering row: " + number[2]);
						}
						value = rs.getString("seq_no");
					}
				}
			}
			result.put(number[0], value);
		}
		String code = result.get("code");
		try (java.sql.PreparedStatement header = conn.prepareStatement(insertBillHeader);
				java.sql.PreparedStatement detail = conn.prepareStatement(insertBillDetail)) {
			String[] fields = { "branchcode", "bucode", "billdate", "billtype", "patientcode", "patientname", "ipno",
					"patientage", "gender", "doctorcode", "referralcode", "sponsorcode", "hospregcode", "cashamount",
					"creditamount", "cardamount", "sponsoramount", "srvchgamount", "totalamt", "netamount", "userid" };
			header.setString(1, code);
			header.setString(2, result.get("billno"));
			for (int i = 0; i < fields.length; i++) {
				header.setString(i + 3, (String) saveData.get(fields[i]));
			}
			header.executeUpdate();
			java.util.List<Map<String, Object>> grid = (java.util.List<Map<String, Object>>) saveData.get("billgrid_data");
			if (grid != null) {
				for (Map<String, Object> row : grid) {
					detail.setString(1, branch);
					detail.setString(2, code);
					detail.setString(3, (String) row.get("sno"));
					detail.setString(4, (String) row.get("productcode"));
					detail.setString(5, (String) row.get("rate"));
					detail.setString(6, (String) row.get("quantity"));
					detail.setString(7, (String) row.get("amount"));
					detail.executeUpdate();
				}
			}
		}
	}
}
