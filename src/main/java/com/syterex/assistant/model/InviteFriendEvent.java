/*
 * Empty marker event with no data; posting it is the whole signal.
 */
package com.syterex.assistant.model;

public class InviteFriendEvent {
    public InviteFriendEvent(){
    }
}
