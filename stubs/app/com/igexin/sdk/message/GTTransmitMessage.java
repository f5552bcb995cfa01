/* Stand-in for the Getui push SDK's message type GTTransmitMessage: a plain type. */
package com.igexin.sdk.message;

public class GTTransmitMessage {
}
