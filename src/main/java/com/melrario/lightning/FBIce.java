/*
 * Firebase record holding WebRTC session description and ICE candidate fields.
 */
package com.melrario.lightning;

public class FBIce
{
    public String sdp;
    public String candidate;
    public String sdpMid;
    public int sdpMLineIndex;

    public FBIce()
    {
    }
}
