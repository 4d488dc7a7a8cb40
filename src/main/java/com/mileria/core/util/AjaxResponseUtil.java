package com.mileria.core.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Writes values into JSON answers. A value that has a code (an account, a branch, a
 * ledger, a group) is written as {"value":display value,"code":code}; others as the
 * plain string.
 */
public class AjaxResponseUtil {

	public static void writeField(JsonGenerator generator, String name, String value, String code)
			throws IOException {
		generator.writeFieldName(name);
		writeField(generator, value, code);
	}

	public static void writeField(JsonGenerator generator, String value, String code) throws IOException {
		// Without a code the value is a plain string, and JSON null when the value is null.
		if (code == null) {
			generator.writeString(value);
		} else {
			generator.writeStartObject();
			generator.writeStringField("value", value);
			generator.writeStringField("code", code);
			generator.writeEndObject();
		}
	}
}
