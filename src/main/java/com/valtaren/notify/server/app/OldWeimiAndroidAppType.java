/*
 * Type for app id "2" that reports "1" as its real app id, so lookups keyed by realAppId share app
 * "1"'s entries; its cache suffix is ".11".
 */
package com.valtaren.notify.server.app;

/**
 * 
 *         微米
 */
public class OldWeimiAndroidAppType extends AppType {

    public OldWeimiAndroidAppType() {
        super(APP_OLD);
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
        return APP_WEIMI;
    }


    /* (non-Javadoc)
     * @see com.valtaren.notify.server.app.AppType#appName()
     */
    @Override
    public String appName() {
        return "微米";
    }

}
