/*
 * Column expressions for single-table user queries, without alias prefixes; binary ids go through
 * BIN_TO_UUID.
 */
package com.tellario.dataaccess.membership.userquery;

public class SelectConstants {

	public static final String USER_ID = "BIN_TO_UUID(USER_ID)";
	/**
	 * The AS alias makes the result map key USER_ID rather than the function text; USER_ID and
	 * USER_ID_WHERE hold the same expression without the alias, for places where an alias is not
	 * allowed.
	 */
	public static final String USER_ID_SELECT = "BIN_TO_UUID(USER_ID) AS USER_ID";
	public static final String USER_ID_WHERE = "BIN_TO_UUID(USER_ID)";
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_LOGIN = "USER_LOGIN";
	public static final String USER_PHONE = "USER_PHONE";
	public static final String USER_EMAIL = "USER_EMAIL";
	public static final String USER_THUMBNAIL = "USER_THUMBNAIL";
	public static final String ACCOUNT_ID = "BIN_TO_UUID(ACCOUNT_ID)";
	public static final String USER_TYPE = "USER_TYPE";
	public static final String USER_ACTIVE = "ACTIVE";
	public static final String USER_INVITED = "INVITED";

}
