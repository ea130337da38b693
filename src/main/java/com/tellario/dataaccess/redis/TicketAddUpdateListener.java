/*
 * Callback that receives a ticket id after an expire or hset event.
 */
package com.tellario.dataaccess.redis;

public interface TicketAddUpdateListener {
    public void notifyAddUpdate(String id) throws Exception;
}
