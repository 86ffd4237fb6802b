// Stand-in for the Honor vendor push SDK (com.hihonor.push.sdk.BaseExtensionService): the vendor's
// extension service and the callback it reports a finished notification through. Plain.
package com.hihonor.push.sdk;

public class BaseExtensionService {

    public interface IExtensionCallback {
        void onFinish(RemoteNotificationContent content);
    }
}
