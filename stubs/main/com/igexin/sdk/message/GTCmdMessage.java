// Stand-in for the Getui SDK's GTCmdMessage (not served).
package com.igexin.sdk.message;

/** The answer to a command; the app reads none of it. */
public class GTCmdMessage {}
