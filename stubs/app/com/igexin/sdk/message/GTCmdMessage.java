/* Stand-in for the Getui push SDK's message type GTCmdMessage: a plain type. */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
