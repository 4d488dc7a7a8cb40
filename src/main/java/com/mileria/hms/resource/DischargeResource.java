/*
 * Exposes discharge-related operations of a hospital system as a JAX-RS resource under the path
 * "discharge". The JSON GET endpoints pass their query parameters to static DischargeSummary
 * lookups and return the string they produce, falling back to a default string when the lookup
 * throws. The single POST endpoint parses a JSON form field, adds the caller's session identifiers
 * to its "savedata" map, and passes it to a DischargeSummary instance. The PDF endpoints return
 * StreamingOutput objects that read the query string and render a document straight into the
 * response stream.
 */
package com.mileria.hms.resource;

import com.mileria.hms.transaction.DischargeSummary;
import com.mileria.hms.utils.PrintClaimBill;
import com.mileria.hms.utils.PrintDischargeSummary;
import com.mileria.hms.utils.PrintLabBill;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.glassfish.jersey.uri.UriComponent;

@Path("discharge")
public class DischargeResource {
  /**
   * Injected by the runtime for the current request; saveSummary reads the session's LOGIN_ID and
   * USER_ID attributes through it.
   */
  @Context
  HttpServletRequest req;
  
  @Context
  HttpServletResponse res;
  
  @GET
  @Produces({"application/json"})
  public String getDischargeSummary(@QueryParam("patientcode") String code, @QueryParam("branchcode") String branch, @Context UriInfo uriInfo) {
    // If the lookup throws, the exception is only printed and the client still gets "{}" with a
    // normal response instead of an error status.
    String result = "{}";
    try {
      result = DischargeSummary.getDischargeSummary(code, branch);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return result;
  }
  
  @Path("/print")
  @GET
  @Produces({"application/json"})
  public String getDischargePrint(@QueryParam("code") String code, @QueryParam("branchcode") String branch, @Context UriInfo uriInfo) {
    String result = "{}";
    try {
      // The patient key for this endpoint comes from the query parameter "code", not "patientcode"
      // as in the other endpoints.
      result = DischargeSummary.getDischargePrint(code, branch);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return result;
  }
  
  @Path("/view")
  @GET
  @Produces({"application/json"})
  public String getDischargeView(@QueryParam("branchcode") String branch, @QueryParam("dhno") String dhNo, @Context UriInfo uriInfo) {
    String result = "{}";
    try {
      // Keyed by the dhno query parameter rather than a patient code, with branch passed as the
      // first argument.
      result = DischargeSummary.getDischargeView(branch, dhNo);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return result;
  }
  
  @Path("/updatebalances")
  @GET
  @Produces({"text/plain"})
  public String getUpdateBalances(@QueryParam("branchcode") String branch, @Context UriInfo uriInfo) {
    String result = "{}";
    try {
      result = DischargeSummary.updatePatientCurrentBalances(branch);
    } catch (Exception e) {
      e.printStackTrace();
      // This endpoint produces text/plain, so a failed update reports "Failed" rather than JSON;
      // the initial "{}" is overwritten on both paths.
      result = "Failed";
    } 
    return result;
  }
  
  @Path("/summaryentry")
  @GET
  @Produces({"application/json"})
  public String getDischargeSummaryEntry(@QueryParam("branchcode") String branch, @QueryParam("patientcode") String patientCode, @Context UriInfo uriInfo) {
    String result = "{}";
    try {
      result = DischargeSummary.getDischargeSummaryEntry(branch, patientCode);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return result;
  }
  
  @POST
  @Path("/savesummary")
  @Produces({"application/json"})
  @Consumes({"application/x-www-form-urlencoded"})
  public String saveSummary(MultivaluedMap<String, String> formParams, @Context UriInfo uriInfo) {
    String result = "";
    try {
      ObjectMapper mapper = new ObjectMapper();
      // The form field "data" must hold a JSON object such as {"operation":...,"savedata":{...}};
      // if the field is absent or the JSON is malformed, parsing throws and the catch block
      // returns the error JSON.
      Map<String, Object> m = mapper.readValue(formParams.getFirst("data"), new TypeReference<Map<String, Object>>() {
          
          });
      System.out.println(" " + m.get("savedata"));
      DischargeSummary summary = DischargeSummary.getInstance();
      String op = (String)m.get("operation");
      // getSession() creates a session if none exists, in which case both attributes are null and
      // are stored as null values.
      String loginId = (String)this.req.getSession().getAttribute("LOGIN_ID");
      String userId = (String)this.req.getSession().getAttribute("USER_ID");
      ((Map<String, String>)m.get("savedata")).put("login_id", loginId);
      ((Map<String, String>)m.get("savedata")).put("user_id", userId);
      result = summary.saveSummary(op, (Map)m.get("savedata"));
    } catch (Exception e) {
      e.printStackTrace();
      // A fixed error body, so the client never sees the exception's details.
      result = "{\"result\":\"Error\",\"message\":\"Error while saving discharge summary\"}";
    } 
    return result;
  }
  
  @Path("/printsummary")
  @GET
  @Produces({"application/pdf"})
  public StreamingOutput getPDF(@Context UriInfo uriInfo) {
    // The runtime calls write after this method has returned, while it streams the response body,
    // so any failure shows up at that point and not here.
    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          // The query is decoded from the raw request URI, with percent-escapes decoded, instead
          // of through @QueryParam; getFirst returns null for a parameter that is absent.
          MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
          PrintDischargeSummary pdf = new PrintDischargeSummary();
          // "Summary" and "Advice" pick between the two documents that this same generator
          // produces.
          pdf.writeSimpleDocument(queryParams.getFirst("branchcode"), queryParams.getFirst("patientcode"), "Summary", out);
        } catch (Exception e) {
          e.printStackTrace();
          throw new WebApplicationException(e);
        } 
      }
    };
  }
  
  @Path("/printdischargeadvice")
  @GET
  @Produces({"application/pdf"})
  public StreamingOutput printdischargeadvice(@Context UriInfo uriInfo) {
    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
          PrintDischargeSummary pdf = new PrintDischargeSummary();
          pdf.writeSimpleDocument(queryParams.getFirst("branchcode"), queryParams.getFirst("patientcode"), "Advice", out);
        } catch (Exception e) {
          e.printStackTrace();
          throw new WebApplicationException(e);
        } 
      }
    };
  }
  
  @Path("/printlabbill")
  @GET
  @Produces({"application/pdf"})
  public StreamingOutput getLabBill(@Context UriInfo uriInfo) {
    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
          PrintLabBill pdf = new PrintLabBill();
          // Lab bills are keyed by branch and bill number instead of by patient.
          pdf.PDFGen(queryParams.getFirst("branchcode"), queryParams.getFirst("billno"), out);
        } catch (Exception e) {
          e.printStackTrace();
          throw new WebApplicationException(e);
        } 
      }
    };
  }
  
  @Path("/printsugertest")
  @GET
  @Produces({"application/pdf"})
  public StreamingOutput getSugerTest(@Context UriInfo uriInfo) {
    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
          PrintDischargeSummary pdf = new PrintDischargeSummary();
          // The sugar chart also comes from PrintDischargeSummary, but it is keyed by the billno
          // parameter.
          pdf.writeSimpleSugerChartDocument(queryParams.getFirst("branchcode"), queryParams.getFirst("billno"), out);
        } catch (Exception e) {
          e.printStackTrace();
          throw new WebApplicationException(e);
        } 
      }
    };
  }
  
  @Path("/printclaimbill")
  @GET
  @Produces({"application/pdf"})
  public StreamingOutput getClaimBill(@Context UriInfo uriInfo) {
    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
          PrintClaimBill pdf = new PrintClaimBill();
          // Claim bills are looked up by the claimno parameter.
          pdf.writeSimpleDocument(queryParams.getFirst("branchcode"), queryParams.getFirst("claimno"), out);
        } catch (Exception e) {
          e.printStackTrace();
          throw new WebApplicationException(e);
        } 
      }
    };
  }
  
  @Path("/ippatienttest")
  @GET
  @Produces({"application/json"})
  public String getIPPatientTests(@QueryParam("branchcode") String branch, @QueryParam("patientcode") String patientCode, @Context UriInfo uriInfo) {
    String result = "{}";
    try {
      // Like the other JSON lookups, this returns "{}" when the call throws.
      result = DischargeSummary.getIPPatientTests(branch, patientCode);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return result;
  }
}
