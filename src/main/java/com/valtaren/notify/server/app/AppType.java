/*
 * Maps an app id string to a subtype that supplies a cache key suffix, the app id used for lookups
 * and a display name. The static type factory picks the subtype, and the constructor stores the id
 * that getAppId returns.
 */
package com.valtaren.notify.server.app;

import org.apache.commons.lang.StringUtils;

public abstract class AppType {

    public static final String APP_WEIMI = "1";

    public static final String APP_OLD = "2";

    public static final String APP_WXQ = "5";

    private final String appId;

    /**
     * Blank ids map to NullAppType, "1", "2" and "5" map to fixed types, and any other id maps to
     * OpenAppType holding that id; each call makes a new instance.
     */
    public static AppType type(String appid) {
        if (StringUtils.isBlank(appid)) {
            return new NullAppType();
        }
        if (APP_WEIMI.equals(appid)) {
            return new WeimiAppType();
        }
        if (APP_OLD.equals(appid)) {
            return new OldWeimiAndroidAppType();
        }
        if (APP_WXQ.equals(appid)) {
            return new WeixqAppType();
        }
        return new OpenAppType(appid);
    }

    public AppType(String appId) {
        this.appId = appId;
    }

    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }

    public abstract String cacheKeySuffix();

    public abstract String realAppId();

    public abstract String appName();
}
