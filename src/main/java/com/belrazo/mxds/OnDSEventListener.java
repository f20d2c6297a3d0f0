/*
 * Callbacks an implementer receives when DS starts, is starting, stops, reports an error, or
 * reports attendee size.
 */
package com.belrazo.mxds;

public interface OnDSEventListener {
	public void OnDSStarted();
	public void OnDSStopped();
	public void OnDSStarting();
	public void OnDSError(int state, int userData);
	public void OnDSAttendeeSize(int joinType, int userData);
}
