package com.ixvirio.hotspot.service;

/**
 * An exception described when the hotspot security for a given network
 * cannot be determined.
 *
 */
class SecurityUnknownException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	static final long serialVersionUID = 1L;
}
