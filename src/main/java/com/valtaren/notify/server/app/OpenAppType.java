/*
 * Handles any non-blank app id other than "1", "2" and "5". It keeps that id as both its app id
 * and its real id, uses cache suffix ".11" and returns a generic display name.
 */
package com.valtaren.notify.server.app;

/**
 * 
 *         其他app
 */
public class OpenAppType extends AppType {

    /**
     * @param appId
     */
    public OpenAppType(String appId) {
        super(appId);
    }

    /* (non-Javadoc)
     * @see com.valtaren.notify.server.app.AppType#cacheKeySuffix()
     */
    @Override
    public String cacheKeySuffix() {
        return ".11";
    }

    /* (non-Javadoc)
     * @see com.valtaren.notify.server.app.AppType#realAppId()
     */
    @Override
    public String realAppId() {
        return getAppId();
    }


    /* (non-Javadoc)
     * @see com.valtaren.notify.server.app.AppType#appName()
     */
    @Override
    public String appName() {
        return "其他应用";
    }

}
