/*
 * Single-method callback interface; implementers handle onUpdatedFriendList notifications.
 */
package kr.y2b.pentalk.atom;

public interface IFriendListener {
    public void onUpdatedFriendList();
}
