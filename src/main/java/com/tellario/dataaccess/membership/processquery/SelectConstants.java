/*
 * Column expressions for process queries; BIN_TO_UUID turns the binary id columns into text UUIDs.
 */
package com.tellario.dataaccess.membership.processquery;

public class SelectConstants {

	public static final String PROCESS_ID = "BIN_TO_UUID(PROCESS_ID)";
	public static final String PROCESS_NAME = "PROCESS_NAME";
	public static final String PROCESS_ACCOUNT_ID = "BIN_TO_UUID(ACCOUNT_ID)";
	
}
