/*
 * Builds a fields parameter whose value is the codes of the given items joined by commas.
 */
package com.lannebex.aeris.communication.parameter;

public class FieldsParameter extends Parameter {

	public FieldsParameter() {
		super("fields", "");
	}
	
	public static FieldsParameter initWith(CodedInterface... fields) {
		FieldsParameter retval = new FieldsParameter();
		retval.setFields(fields);
		return retval;
	}

	private FieldsParameter setFields(CodedInterface... fields) {
		StringBuilder builder = new StringBuilder();
		// All codes but the last get a trailing comma, then the last code is appended alone. Codes
		// a, b, c give "a,b,c", and no fields leave the value empty.
		for (int i = 0; i < fields.length - 1; ++i) {
			builder.append(fields[i].getCode());
			builder.append(",");
		}
		if (fields.length >= 1) builder.append(fields[fields.length - 1].getCode());
		value = builder.toString();
		return this;
	}
}
