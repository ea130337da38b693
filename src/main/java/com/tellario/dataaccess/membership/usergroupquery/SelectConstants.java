/*
 * Column expressions for queries that join users, groups and memberships, qualified by the table
 * aliases U, G and M, so the query they go into must use exactly those aliases. Binary id columns
 * are wrapped in BIN_TO_UUID so they come back as text UUIDs.
 */
package com.tellario.dataaccess.membership.usergroupquery;

public class SelectConstants {

	public static final String USER_ID = "BIN_TO_UUID(U.USER_ID)";
	public static final String USER_NAME = "U.USER_NAME";
	public static final String USER_LOGIN = "U.USER_LOGIN";
	public static final String USER_PHONE = "U.USER_PHONE";
	public static final String USER_EMAIL = "U.USER_EMAIL";
	public static final String USER_THUMBNAIL = "U.USER_THUMBNAIL";
	public static final String USER_ACCOUNT_ID = "BIN_TO_UUID(U.ACCOUNT_ID)";
	public static final String USER_TYPE = "U.USER_TYPE";
	public static final String USER_ACTIVE = "U.ACTIVE";

	
	public static final String GROUP_ID = "BIN_TO_UUID(G.GROUP_ID)";
	public static final String GROUP_NAME = "G.GROUP_NAME";
	public static final String ACCESSIBLE_TO_CHILD = "G.ACCESSIBLE_TO_CHILD";
	public static final String GROUP_ACCOUNT_ID = "BIN_TO_UUID(G.ACCOUNT_ID)";
	public static final String SOFTWARE_ID = "BIN_TO_UUID(G.SOFTWARE_ID)";

	public static final String MEMBERSHIP_ACCOUNT_ID = "BIN_TO_UUID(M.ACCOUNT_ID)";

}
