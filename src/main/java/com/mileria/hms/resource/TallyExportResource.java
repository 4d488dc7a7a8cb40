/*
 * JAX-RS resource mounted at "tallyexport" that passes requests to the TallyExporter singleton and
 * returns its string as JSON. The POST endpoint parses the form field "data" as a JSON object and
 * hands its "savedata" map to generateData. The GET endpoint passes the "code" query parameter to
 * getGUID. Any exception in either endpoint is printed and replaced by one fixed error JSON.
 */
package com.mileria.hms.resource;

import com.mileria.hms.master.TallyExporter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

@Path("tallyexport")
public class TallyExportResource {

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String generateData(MultivaluedMap<String,String>formParams,@Context UriInfo uriInfo){
		
		String result = ""; 
		try {
			
			System.out.println(" "+ formParams.getFirst("data"));
			
			ObjectMapper objectMapper = new ObjectMapper();
			// A missing "data" field or text that is not a JSON object throws here, so the caller
			// gets the error JSON.
			Map<String,Object> requestData = objectMapper.readValue(formParams.getFirst("data"), new TypeReference<Map<String,Object>>(){});
			
			System.out.println(" "+ requestData.get("savedata"));

			TallyExporter tallyExporter = TallyExporter.getInstance();
			
			String op = (String)requestData.get("operation");
			
			// Jackson maps a nested JSON object to a Map, so "savedata" has to be an object; any
			// other value fails the cast and ends in the catch.
			result = tallyExporter.generateData((Map<String,Object>)requestData.get("savedata"));
			
			
		}catch(Exception e) {
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while GenerateXML\"}";
		}
		
		return result;
		
	}
	
	@Path("/getguid")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	
	public String getGUID(@QueryParam("code")String code,@Context UriInfo uriInfo) {
		
		String result = "{}"; 
		
		try {
			TallyExporter tallyExporter = TallyExporter.getInstance();
			// The result is exactly what getGUID returns; "{}" stays only until this call replaces
			// it.
			result = tallyExporter.getGUID(code);
			
		}catch(Exception e) {
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while GenerateXML\"}";
		}
		return result;
		
	}
	
}
