/*
 * Callback that receives a ticket id when its key expires or is deleted.
 */
package com.tellario.dataaccess.redis;

public interface TicketExpiryListener {
    public void notify(String ticket) throws Exception;
}
