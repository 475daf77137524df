/*
 * Type for app id "5" and the one type from AppType.type whose cache key suffix is ".12" rather
 * than ".11"; its real id is its own id.
 */
package com.valtaren.notify.server.app;

/**
 * 
 *         微信圈
 */
public class WeixqAppType extends AppType {

    public WeixqAppType() {
        super(APP_WXQ);
    }


    /* (non-Javadoc)
     * @see com.valtaren.notify.server.app.AppType#cacheKeySuffix()
     */
    @Override
    public String cacheKeySuffix() {
        return ".12";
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
        return "实惠";
    }

}
