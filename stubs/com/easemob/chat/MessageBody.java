/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: base type of a
 * message's content.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
