/*
 * Spreads one discharge payment of advance, cash, card and sponsor amounts over a patient's
 * pharmacy balance, then the open lab and doctor bills, then the room rent. It records each share
 * in discharge_header and bill_header. The four amounts are running totals that each stage
 * reduces, so a later stage gets only what earlier stages left. All statements run on the caller's
 * connection, and the method issues no commit or rollback. It returns "Success", or an error text
 * when any step throws.
 */
package com.mileria.hms.transaction;

import com.mileria.core.ui.SaveMasterInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class AdjustDischargeBills implements SaveMasterInterface{

	/**
	 * Lists the patient's status-1 bills in the branch whose business unit type is 1 or 2, each
	 * with its credit amount. With no ORDER BY, bills are paid in whatever order the database
	 * returns them.
	 */
	private final String labAndDoctorBills = "select bh_no,bh_credit_amount from bill_header b inner join bu_master bu on b.bh_bucode=bu.bum_code where b.bh_status=1 and bu.bum_type in (1,2)  and b.bh_branchcode=? and b.bh_patient_code=? ";
	/**
	 * This update and updateRent each target one discharge row by branch, patient and discharge
	 * number, and overwrite its four split columns rather than adding to them.
	 */
	private final String updatePharmacy = "update discharge_header set dh_pharmacy_cash=?,dh_pharmacy_card=?,dh_pharmacy_sponsor=?,dh_pharmacy_advance=? where dh_branchcode=? and dh_patient_code=? and dh_no=?";
	private final String updateRent ="update discharge_header set dh_rent_cash=?,dh_rent_card=?,dh_rent_sponsor=?,dh_rent_advance=? where dh_branchcode=? and dh_patient_code=? and dh_no=?";
	
	private final String billHeaderUpdate ="update bill_header set bh_recd_amount=?,bh_recd_card=?,bh_recd_sponsor=?,bh_recd_advance=?,bh_updated_by=?,bh_updated_date=now() where bh_branchcode=? and bh_patient_code=? and bh_no=? ";
	@Override
	public String executeMaster(Connection conn, String screenCode, String operation, Map<String, Object> saveData) {
		
		PreparedStatement pstmt = null,updStatement=null;
		ResultSet rs = null;
		String result = "Success";
		try {
			
			String branch = (String)saveData.get("branchcode");
			String patientCode = (String)saveData.get("patientcode");
			String dhNo = (String)saveData.get("code");
			// A missing key makes parseDouble throw NullPointerException, and text that is not a
			// number throws NumberFormatException. Both reach the catch and become the error
			// result.
			double cashAmount = Double.parseDouble((String)saveData.get("cashamount"));
			double cardAmount = Double.parseDouble((String)saveData.get("cardamount"));
			double sponsorAmount = Double.parseDouble((String)saveData.get("sponsoramount"));
			// Normally the advance pool includes the copay. When a sponsor pays, the pool is the
			// copay alone. Example: advance 500 and copay 100 give 600 without a sponsor, but only
			// 100 when the sponsor amount is 200.
			double advanceAmount = Double.parseDouble((String)saveData.get("advanceamount"))+Double.parseDouble((String)saveData.get("copayamount"));
			if(sponsorAmount>0)
				advanceAmount = Double.parseDouble((String)saveData.get("copayamount"));
			
			double pharmacyBalance = Double.parseDouble((String)saveData.get("pharmacybalance"));
			double totalrent = Double.parseDouble((String)saveData.get("totalrent"));
			
			// Payments are spread over the pharmacy balance first, then the open bills, then the rent,
			// each time in the order advance, cash, card, sponsor.
			double pharmacyCash = 0, pharmacyCard = 0,pharmacySponsor=0,pharmacyAdvance = 0;
			if(pharmacyBalance > 0){
				// Each tender step works the same way. If the balance is below the tender, the
				// whole balance goes to that tender and the rest of the tender carries on.
				// Otherwise the tender is used up and the balance shrinks. Example: balance 300,
				// advance 100 and cash 500 give 100 advance, then 200 cash with 300 cash left.
				// Card and sponsor then record 0 and stay unchanged.
				if(advanceAmount  > 0 && pharmacyBalance < advanceAmount ){
					pharmacyAdvance = pharmacyBalance;
					advanceAmount = advanceAmount - pharmacyBalance;
					pharmacyBalance = 0;
				}else if(advanceAmount  > 0 && pharmacyBalance >= advanceAmount ){
					pharmacyBalance = pharmacyBalance - advanceAmount;
					pharmacyAdvance = advanceAmount ;
					advanceAmount = 0;
				}
				if(cashAmount  > 0 && pharmacyBalance < cashAmount ){
					pharmacyCash = pharmacyBalance;
					cashAmount = cashAmount - pharmacyBalance;
					pharmacyBalance = 0;
				}else if(cashAmount > 0 && pharmacyBalance >= cashAmount ){
					pharmacyBalance = pharmacyBalance - cashAmount;
					pharmacyCash = cashAmount ;
					cashAmount = 0;
				}
				if(cardAmount  > 0 && pharmacyBalance < cardAmount ){
					pharmacyCard = pharmacyBalance;
					cardAmount = cardAmount - pharmacyBalance;
					pharmacyBalance = 0;
				}else if(cardAmount > 0 && pharmacyBalance >= cardAmount ){
					pharmacyBalance = pharmacyBalance - cardAmount;
					pharmacyCard = cardAmount ;
					cardAmount = 0;
				}
				if(sponsorAmount  > 0 && pharmacyBalance < sponsorAmount ){
					pharmacySponsor = pharmacyBalance;
					sponsorAmount = sponsorAmount - pharmacyBalance;
					pharmacyBalance = 0;
				}else if(sponsorAmount > 0 && pharmacyBalance >= sponsorAmount ){
					pharmacyBalance = pharmacyBalance - sponsorAmount;
					pharmacySponsor = sponsorAmount ;
					sponsorAmount = 0;
				}
			}
			// This runs even when the pharmacy balance is not positive, so the pharmacy columns
			// are set to zero. Amounts are bound as strings such as "200.0".
			pstmt = conn.prepareStatement(this.updatePharmacy);
			pstmt.setString(1, String.valueOf(pharmacyCash));
			pstmt.setString(2, String.valueOf(pharmacyCard));
			pstmt.setString(3, String.valueOf(pharmacySponsor));
			pstmt.setString(4, String.valueOf(pharmacyAdvance));
			pstmt.setString(5, branch);
			pstmt.setString(6, patientCode);
			pstmt.setString(7, dhNo);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			
			// One update statement is prepared before the loop and filled per bill into a batch.
			updStatement = conn.prepareStatement(this.billHeaderUpdate);
			pstmt = conn.prepareStatement(this.labAndDoctorBills);
			pstmt.setString(1, branch);
			pstmt.setString(2, patientCode);
			rs = pstmt.executeQuery();
			while(rs.next()){
				long bhNo = rs.getLong("bh_no");
				double creditAmount = rs.getDouble("bh_credit_amount");
				
				double billCash = 0, billCard = 0,billSponsor=0,billAdvance = 0;
				// The running totals carry from bill to bill. A bill with zero credit gets all
				// zeros, and any tender left after the last bill goes on to the rent.
				if(advanceAmount  > 0 && creditAmount < advanceAmount ){
					billAdvance = creditAmount;
					advanceAmount = advanceAmount - creditAmount;
					creditAmount = 0;
				}else if(advanceAmount  > 0 && creditAmount >= advanceAmount ){
					creditAmount = creditAmount - advanceAmount;
					billAdvance = advanceAmount ;
					advanceAmount = 0;
				}
				if(cashAmount  > 0 && creditAmount < cashAmount ){
					billCash = creditAmount;
					cashAmount = cashAmount - creditAmount;
					creditAmount = 0;
				}else if(cashAmount > 0 && creditAmount >= cashAmount ){
					creditAmount = creditAmount - cashAmount;
					billCash = cashAmount ;
					cashAmount = 0;
				}
				if(cardAmount  > 0 && creditAmount < cardAmount ){
					billCard = creditAmount;
					cardAmount = cardAmount - creditAmount;
					creditAmount = 0;
				}else if(cardAmount > 0 && creditAmount >= cardAmount ){
					creditAmount = creditAmount - cardAmount;
					billCard = cardAmount ;
					cardAmount = 0;
				}
				if(sponsorAmount  > 0 && creditAmount < sponsorAmount ){
					billSponsor = creditAmount;
					sponsorAmount = sponsorAmount - creditAmount;
					creditAmount = 0;
				}else if(sponsorAmount > 0 && creditAmount >= sponsorAmount ){
					creditAmount = creditAmount - sponsorAmount;
					billSponsor = sponsorAmount ;
					sponsorAmount = 0;
				}
				
				// This clears the previous bill's values before rebinding, so no parameter leaks
				// into the next batch entry.
				updStatement.clearParameters();
				updStatement.setString(1, String.valueOf(billCash));
				updStatement.setString(2, String.valueOf(billCard));
				updStatement.setString(3, String.valueOf(billSponsor));
				updStatement.setString(4, String.valueOf(billAdvance));
				updStatement.setString(5,(String)saveData.get("userid"));
				updStatement.setString(6,branch);
				updStatement.setString(7,patientCode );
				updStatement.setLong(8, bhNo);
				updStatement.addBatch();
			}
			
			// All bill updates are sent together here. If no bill matched, the batch is empty and
			// nothing changes.
			updStatement.executeBatch();
			updStatement.close();
			
			rs.close();
			pstmt.close();
			
			double rentCash = 0, rentCard = 0,rentSponsor=0,rentAdvance = 0;
			// Rent is paid only from what the pharmacy and the bills left. Any tender still
			// remaining after the rent is not written anywhere by this method.
			if(totalrent>0){	
				if(advanceAmount  > 0 && totalrent < advanceAmount ){
					rentAdvance = totalrent;
					advanceAmount = advanceAmount - totalrent;
					totalrent = 0;
				}else if(advanceAmount  > 0 && totalrent >= advanceAmount ){
					totalrent = totalrent - advanceAmount;
					rentAdvance = advanceAmount ;
					advanceAmount = 0;
				}
				if(cashAmount  > 0 && totalrent < cashAmount ){
					rentCash = totalrent;
					cashAmount = cashAmount - totalrent;
					totalrent = 0;
				}else if(cashAmount > 0 && totalrent >= cashAmount ){
					totalrent = totalrent - cashAmount;
					rentCash = cashAmount ;
					cashAmount = 0;
				}
				if(cardAmount  > 0 && totalrent < cardAmount ){
					rentCard = totalrent;
					cardAmount = cardAmount - totalrent;
					totalrent = 0;
				}else if(cardAmount > 0 && totalrent >= cardAmount ){
					totalrent = totalrent - cardAmount;
					rentCard = cardAmount ;
					cardAmount = 0;
				}
				if(sponsorAmount  > 0 && totalrent < sponsorAmount ){
					rentSponsor = totalrent;
					sponsorAmount = sponsorAmount - totalrent;
					totalrent = 0;
				}else if(sponsorAmount > 0 && totalrent >= sponsorAmount ){
					totalrent = totalrent - sponsorAmount;
					rentSponsor = sponsorAmount ;
					sponsorAmount = 0;
				}
			}
			// Like the pharmacy update, this runs even when there is no rent, which zeroes the
			// rent columns.
			pstmt = conn.prepareStatement(this.updateRent);
			pstmt.setString(1, String.valueOf(rentCash));
			pstmt.setString(2, String.valueOf(rentCard));
			pstmt.setString(3, String.valueOf(rentSponsor));
			pstmt.setString(4, String.valueOf(rentAdvance));
			pstmt.setString(5, branch);
			pstmt.setString(6, patientCode);
			pstmt.setString(7, dhNo);
			pstmt.executeUpdate();
			pstmt.close();

			rs.close();
			rs = null;
			
		}catch(Exception e){
			// Updates that ran before the exception are not undone here. Only the returned text
			// signals the failure.
			result = "Error in bill adjustments " + e.getMessage();
			e.printStackTrace();
		}finally{
			try{
				if(pstmt != null)
					pstmt.close();
				if(updStatement!=null)
					updStatement.close();
				if(rs != null)
					rs.close();
				
			}catch(SQLException esql){
				// A failure while closing is only printed and leaves the result unchanged.
				esql.printStackTrace();
			}
		}

		return result;
	}

}
