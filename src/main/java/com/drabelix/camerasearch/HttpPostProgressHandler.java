/*
 * Callback for reporting a POST body's total size and current position.
 */
package com.drabelix.camerasearch;

public interface HttpPostProgressHandler {
	public void setPostDataSize( long size);
	public void postStatusReport( long pos );
}
