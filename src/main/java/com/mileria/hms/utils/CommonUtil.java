/*
 * Reads the first row of branch_master into a map of display strings for report headers, opening
 * and closing its own database connection on each call.
 */
package com.mileria.hms.utils;

import com.mileria.core.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class CommonUtil {

	public static HashMap<String, String> GetCorporateAddress() throws Exception{	
		HashMap<String, String> CorpDetails=new HashMap<String, String>();
		Connection conn=null;
		ResultSet rs= null;
	    PreparedStatement pstmt=null;
		try{ 
			String sql="";
			conn=DatabaseUtil.getConnection();
			// ifnull turns missing columns into empty strings, so every value except branchName is
			// non-null when a row exists.
			sql= "select branchname,ifnull(address1,'') address1,ifnull(address2,'') address2,ifnull(city,'') city,ifnull(pincode,'') pincode,ifnull(taxno,'') taxno,ifnull(license1,'') license1,ifnull(phoneno,'') phoneno from branch_master";
			pstmt=conn.prepareStatement(sql);
			rs=pstmt.executeQuery();
			// Only the first row is used; with no rows the map comes back empty and every get
			// returns null.
			if (rs.next()){
				CorpDetails.put("branchName", rs.getString("branchname"));
				CorpDetails.put("Address", rs.getString("address1"));
				CorpDetails.put("Address1", rs.getString("address2"));
				// City and pincode are joined, e.g. "Springfield" and "12345" give "Springfield -
				// 12345"; two empty values give " - ".
				CorpDetails.put("City", rs.getString("city") + " - " + rs.getString("pincode"));
				CorpDetails.put("Phone", rs.getString("phoneno"));
				CorpDetails.put("LicenseNo", rs.getString("taxno"));
				CorpDetails.put("LicenseNo1", rs.getString("license1"));
			}
		}catch(Exception e){		
			throw(e);			
		}finally{	
			// Close failures are swallowed, so the map is still returned.
			try{
				if( rs != null )				
					rs.close();
				if( pstmt != null )				
					pstmt.close();
				if( conn != null )
					conn.close();				
			}catch( SQLException sqe ){}
		}
		return CorpDetails;
	}
}
