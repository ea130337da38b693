/*
 * Converts identifiers between the dashed UUID form and the forms used for process-engine ids,
 * process collections, databases and group or user ids. Forward mappings strip dashes and either
 * add a BPM prefix or append a dashless account or software id. Reverse mappings drop the prefix,
 * or take the leading 32 characters, and put the dashes back in the 8-4-4-4-12 layout.
 */
package com.tellario.dataaccess;

import com.tellario.core.utils.CommonUtils;

public class IdentityMapper {
    public static String mapIkonProcessIdToProcessEngineProcessId(String ikonProcessId) {
        return CommonUtils.strcat("BPM", ikonProcessId);
    }
    public static String mapIkonProcessIdToProcessCollection(String ikonProcessId) {
        return CommonUtils.strcat("BPM", ikonProcessId.replace("-", ""));
    }
    /**
     * Drops the three-character BPM prefix, which reverses
     * mapIkonProcessIdToProcessEngineProcessId; that mapping keeps the dashes, so the result comes
     * back dashed.
     */
    public static String mapProcessEngineProcessIdToIkonProcessId(String processEngineProcessId) {
        return processEngineProcessId.substring(3);
    }
    /**
     * Two 36-character dashed ids give 64 characters with the group part first, and the reverse
     * mapping relies on that order.
     */
    public static String mapIkonGroupIdToProcessEngineGroupId(String groupId, String accountId) {
        return CommonUtils.strcat(groupId.replace("-", ""), accountId.replace("-", ""));
    }
    public static String mapIkonUserIdToProcessEngineUserId(String userId, String accountId) {
        return CommonUtils.strcat(userId.replace("-", ""), accountId.replace("-", ""));
    }
    public static String mapIkonGroupIdToProcessEngineGroupIdV2(String groupId, String softwareId) {
        return CommonUtils.strcat(groupId.replace("-", ""), softwareId.replace("-", ""));
    }
    /**
     * Keeps only the first 32 characters, which discards the appended account or software id;
     * input shorter than 32 makes substring throw.
     */
    public static String mapProcessEngineGroupIdToIkonGroupId(String processEngineGroupId) {
        String uuidWithoutDashes = processEngineGroupId.substring(0, 32);
        return CommonUtils.strcat(uuidWithoutDashes.substring(0, 8), "-", uuidWithoutDashes.substring(8, 12), "-", uuidWithoutDashes.substring(12, 16), "-", uuidWithoutDashes.substring(16, 20), "-", uuidWithoutDashes.substring(20, 32));
    }
    public static String mapProcessEngineUserIdToIkonUserId(String processEngineUserId) {
        String uuidWithoutDashes = processEngineUserId.substring(0, 32);
        return CommonUtils.strcat(uuidWithoutDashes.substring(0, 8), "-", uuidWithoutDashes.substring(8, 12), "-", uuidWithoutDashes.substring(12, 16), "-", uuidWithoutDashes.substring(16, 20), "-", uuidWithoutDashes.substring(20, 32));
    }
    public static String mapAccountIdToProcessDatabase(String accountId) {
        return CommonUtils.strcat("BPM", accountId.replace("-", ""));
    }
    public static String mapSoftwareIdToProcessDatabase(String softwareId) {
        return CommonUtils.strcat("BPM", softwareId.replace("-", ""));
    }
    /**
     * Reverses mapIkonProcessIdToProcessCollection by removing the BPM prefix and restoring the
     * dashes.
     */
    public static String mapProcessCollectionNameToIkonProcessId(String processCollectionName) {
        String PREFIX = "BPM";
        String uuidWithoutDashes = processCollectionName.substring(PREFIX.length());

        // Longer remainders are cut to 32 characters. For example, BPM followed by 32 hex digits
        // yields the full dashed id.
        if (uuidWithoutDashes.length() > 32) {
            uuidWithoutDashes = uuidWithoutDashes.substring(0, 32);
        } else if (uuidWithoutDashes.length() < 32) {
            throw new IllegalArgumentException("Invalid processCollectionId length after prefix removal. Expected at least 32 characters.");
        }

        StringBuilder processIdBuilder = new StringBuilder(uuidWithoutDashes);
        // Dashes are inserted from the right so the earlier offsets are not shifted; inserting at
        // 8 first would move every later position by one.
        processIdBuilder.insert(20, '-');
        processIdBuilder.insert(16, '-');
        processIdBuilder.insert(12, '-');
        processIdBuilder.insert(8, '-');

        return processIdBuilder.toString();
    }

}
