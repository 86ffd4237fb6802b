// Stand-in for the Honor vendor push SDK (com.hihonor.push.sdk.RemoteNotificationContent): the
// content of a notification the vendor delivered. Plain holder.
package com.hihonor.push.sdk;

public class RemoteNotificationContent {
}
