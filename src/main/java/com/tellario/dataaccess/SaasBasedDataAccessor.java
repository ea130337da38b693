/*
 * Records in Redis which account owns each table, index or column family, and checks those records
 * before access. Each account has a set of its own names, and one hash per database type maps
 * every name to its owning account. Subclasses check a name before they use it and report
 * creations or removals through executePostAction, so that both structures stay in step.
 */
package com.tellario.dataaccess;

import com.tellario.core.utils.CommonUtils;

import org.springframework.data.redis.core.StringRedisTemplate;

public abstract class SaasBasedDataAccessor {

    protected StringRedisTemplate rootStringRedisTemplate;
    protected String processAccountId;
    protected String accountTablesKey;
    protected String allTablesKey;

    protected SaasBasedDataAccessor() {
    }

    /**
     * For dbType es and account A1 the keys are saas:es:alltables and saas:es:A1.
     */
    protected SaasBasedDataAccessor(String dbType, String processAccountId, StringRedisTemplate rootStringRedisTemplate) {
        allTablesKey = CommonUtils.strcat("saas:", dbType, ":", "alltables");
        this.processAccountId = processAccountId;
        this.rootStringRedisTemplate = rootStringRedisTemplate;
        accountTablesKey = CommonUtils.strcat("saas:", dbType, ":", this.processAccountId);
    }

    /**
     * A null postAction does nothing. Any action other than register, not only an explicit
     * removal, unregisters the table.
     */
    protected void executePostAction(PostAction postAction) {

        if (postAction != null ) {
            String table = postAction.table;
            String action = postAction.action;

            if (action.equals("register")) {
                registerInRedis(table);
            } else {
                unregisterFromRedis(table);
            }
        }

    }

    /**
     * Passes when no account has claimed the name, so it fits a check made before creation; it
     * fails only when another account owns the name.
     */
    protected void checkIfTableExistsInOtherAccount(String table) {

        Object accountId = rootStringRedisTemplate.opsForHash().get(allTablesKey, table);

        if (accountId != null && !processAccountId.equals(accountId)) {
            throw new RuntimeException(CommonUtils.strcat("Unauthorized access to table/index/columnfamily ", table));
        }
    }

    /**
     * Stricter than the check above: the name must already be in this account's own set.
     */
    protected void checkIfTableExistsInSelfAccount(String table) {

        if (!rootStringRedisTemplate.opsForSet().isMember(accountTablesKey, table)) {
            throw new RuntimeException(CommonUtils.strcat("Unauthorized access to table/index/columnfamily ", table));
        }
    }

    private void registerInRedis(String table) {
        rootStringRedisTemplate.opsForSet().add(accountTablesKey, table);
        rootStringRedisTemplate.opsForHash().put(allTablesKey, table, processAccountId);
    }

    private void unregisterFromRedis(String table) {
        rootStringRedisTemplate.opsForSet().remove(accountTablesKey, table);
        rootStringRedisTemplate.opsForHash().delete(allTablesKey, table, processAccountId);
    }

    /**
     * Holder for a table name and an action; the outer class reads its private fields directly.
     */
    public static class PostAction {
        private String table;
        private String action;

        public PostAction(String table, String action) {
            this.table = table;
            this.action = action;
        }
    }

}
