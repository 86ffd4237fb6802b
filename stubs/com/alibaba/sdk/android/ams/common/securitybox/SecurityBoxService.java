// Stand-in for the Alibaba Cloud SDK security box (com.alibaba.sdk.android.ams.common.securitybox):
// keeps the app key and app secret the push SDK signs its requests with.
package com.alibaba.sdk.android.ams.common.securitybox;

public class SecurityBoxService {
    private String appKey;
    private String appSecret;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
