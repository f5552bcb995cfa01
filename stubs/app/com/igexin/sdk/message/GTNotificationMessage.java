/* Stand-in for the Getui push SDK's message type GTNotificationMessage: a plain type. */
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
