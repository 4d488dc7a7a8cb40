/*
 * Serves cash hand-over summaries. The base GET returns a display summary restricted to the
 * logged-in user, and the print path returns a printable summary chosen by type, with 1 selecting
 * IPCashHandOver and 2 selecting OPCashHandOver. Both reply with {} when the type is not handled
 * or a call throws.
 */
package com.mileria.hms.resource;

import com.mileria.hms.transaction.IPCashHandOver;
import com.mileria.hms.transaction.OPCashHandOver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

@Path("session")
public class SessionResource {
    @Context HttpServletRequest req;
    @Context HttpServletResponse res;
    /**
     * A userid of 0 stands for the session's USER_ID. After that substitution, a summary is built
     * only for type 1 and only when the id matches the session user, so type=1&userid=0 returns
     * the caller's own summary. Without a login, sessionUserID is null and the reply is {}.
     */
    @GET @Produces(MediaType.APPLICATION_JSON)
    public String getSessionInformation(@QueryParam("type") String type,@QueryParam("userid") String userID,@QueryParam("branchcode") String branch,@QueryParam("starttime") String startTime,@QueryParam("displaydp") String displayDP,@Context UriInfo uriInfo) {
        String result = "{}";
        try {
            String sessionUserID = (String)req.getSession().getAttribute("USER_ID");
            if("0".equals(userID)) {
                userID = sessionUserID;
            }
            // only the logged-in user's own day is shown; another user's id is not taken
            if("1".equals(type) && sessionUserID != null && sessionUserID.equals(userID)) {
                result = IPCashHandOver.getDisplayCashSummary(branch,userID,startTime, displayDP);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Picks the summary class by type. Any type other than 1 or 2, or a missing type, leaves the
     * reply as {}.
     */
    @Path("/print")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public String getSessionPrint(@QueryParam("type") String type,@QueryParam("branch") String branch,
                                  @QueryParam("id") String id,@Context UriInfo uriInfo) {
        String result = "{}";
        try {
            if("1".equals(type)) {
                result = IPCashHandOver.getCashSummaryPrint(branch,id);
            } else if("2".equals(type)) {
                result = OPCashHandOver.getCashSummaryPrint(branch,id);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
}
