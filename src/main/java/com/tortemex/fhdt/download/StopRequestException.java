/*
 * A checked exception, so every method that can end a download must declare or catch it; the throw
 * site fixes the status once, and callers read it back with getFinalStatus.
 */
package com.tortemex.fhdt.download;

/**
 * Raised when a download has to stop; carries the raw status the downloads row ends with.
 */
public class StopRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mFinalStatus;

	public StopRequestException(int finalStatus, String message) {
		super(message);
		mFinalStatus = finalStatus;
	}

	public int getFinalStatus() {
		return mFinalStatus;
	}
}
