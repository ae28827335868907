/*
 * Life cycle of a playlist through loading, expanding and saving, each phase with its running,
 * success and error values.
 */
package com.mivorio.dev722938.app833853;

/**
 * Status of a screen's Audio4699NN_PlaylistManager, kept in its preferences under "STATUS" and
 * sent in its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
