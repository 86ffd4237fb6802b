// Stand-in for the Honor vendor push SDK (com.hihonor.push.sdk.c_2): keeps the extension service a
// notification is handled by and the last content it finished with. Plain.
package com.hihonor.push.sdk;

public class c_2 {
    public BaseExtensionService service;
    public RemoteNotificationContent content;

    /** The extension service finished with this content. */
    public static void a(c_2 holder, RemoteNotificationContent content) {
        holder.content = content;
    }

    /** Attaches the extension service. */
    public static void b(c_2 holder, BaseExtensionService service) {
        holder.service = service;
    }
}
