/*
 * Hikari connection pool that decrypts its configured password with a passkey before passing it on
 * to Hikari.
 */
package com.tellario.dataaccess;

import com.tellario.core.utils.CommonUtils;
import com.zaxxer.hikari.HikariDataSource;

import lombok.Setter;

@Setter
public class IkonHikariDataSource extends HikariDataSource {

    private String passkey;

    /**
     * Needs passkey to be set first; any decryption failure is rethrown as an unchecked exception.
     */
    @Override
    public void setPassword(String password) {
        try {
            super.setPassword(CommonUtils.decrypt(password, passkey));
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
