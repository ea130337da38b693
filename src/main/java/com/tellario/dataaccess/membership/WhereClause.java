/*
 * Immutable triple of a column expression, a comparison operator and the value to compare, read
 * through Lombok-generated getters.
 */
package com.tellario.dataaccess.membership;

import lombok.Getter;

@Getter
public class WhereClause {

	private final String selectConstant;
	private final String operation;
	private final Object value;

	public WhereClause(String selectConstant, String operation, Object value) {
		this.selectConstant = selectConstant;
		this.operation = operation;
		this.value = value;
	}
	
}
