/*
 * Type for app id "1", whose real id is that same id and whose cache key suffix is ".11".
 */
package com.valtaren.notify.server.app;

/**
 * 
 *         微米app
 */
public class WeimiAppType extends AppType {

    public WeimiAppType() {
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
    
    @Override
    public String appName() {
        return "微米";
    }
    

}
