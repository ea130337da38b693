/*
 * Column expressions for queries that join users and roles through the aliases U and R, which the
 * enclosing query must use; binary ids are returned as text UUIDs through BIN_TO_UUID.
 */
package com.tellario.dataaccess.membership.userrolequery;

public class SelectConstants {

	public static String USER_ID = "BIN_TO_UUID(U.USER_ID)";
	public static String USER_NAME = "U.USER_NAME";
	public static String USER_LOGIN = "U.USER_LOGIN";
	public static String USER_PHONE = "U.USER_PHONE";
	public static String USER_EMAIL = "U.USER_EMAIL";
	public static String USER_THUMBNAIL = "U.USER_THUMBNAIL";
	public static String USER_ACCOUNT_ID = "BIN_TO_UUID(U.ACCOUNT_ID)";
	public static String USER_TYPE = "U.USER_TYPE";
	public static String USER_ACTIVE = "U.ACTIVE";
	
	public static String ROLE_ID = "BIN_TO_UUID(R.ROLE_ID)";
	public static String ROLE_NAME = "R.ROLE_NAME";
	public static String SOFTWARE_ID = "BIN_TO_UUID(R.SOFTWARE_ID)";

}
