/*
 * Callback receiving the chat message behind an item on tap or long press.
 */
package com.ixsania.sleep.model;

public interface ItemClickListener {
    void itemClick(ChatMsg chatMsg);
    void itemLongClick(ChatMsg chatMsg);
}
