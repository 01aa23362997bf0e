// Stand-in for the Getui SDK's GTNotificationMessage (not served).
package com.igexin.sdk.message;

/** A notification message; the app reads none of it. */
public class GTNotificationMessage {}
