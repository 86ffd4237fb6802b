// Stand-in for the Alibaba Cloud SDK (com.alibaba.sdk.android.ams.common.securitybox.
// SecurityBoxServiceFactory): hands out the one SecurityBoxService of the process.
package com.alibaba.sdk.android.ams.common.securitybox;

public class SecurityBoxServiceFactory {
    private static final SecurityBoxService service = new SecurityBoxService();

    public static SecurityBoxService getSecurityBoxService() {
        return service;
    }
}
