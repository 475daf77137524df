/*
 * Used for a blank app id and behaves like app id "1": its suffix is ".11", its real id is "1",
 * and its display name is the same as WeimiAppType's.
 */
package com.valtaren.notify.server.app;

/**
 * 
 *         未定义
 */
public class NullAppType extends AppType {

    public NullAppType() {
        super(APP_WEIMI);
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
        return "微米";
    }
    
    
    
    
}
