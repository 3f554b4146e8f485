/*
 * A mutable pair of ID strings, both of which start out empty.
 */
package com.melrario.android;

public class MsgSendTracker
{
    public String msgRowObjectID = "";
    public String toUserObjectID = "";
}
