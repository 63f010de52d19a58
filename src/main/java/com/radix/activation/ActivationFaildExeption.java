package com.radix.activation;

/**
 * Activation could not be carried out (no answer from the licence server, unreadable state).
 */
public class ActivationFaildExeption extends Exception {
	private static final long serialVersionUID = 1L;

	public ActivationFaildExeption(String message) {
		super(message);
	}

	public ActivationFaildExeption(String message, Throwable cause) {
		super(message, cause);
	}
}
