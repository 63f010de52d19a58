package com.radix.activation;

/**
 * Activation over the internet was asked for without a product id.
 */
public class ActivationNoPidFaildExeption extends ActivationFaildExeption {
	private static final long serialVersionUID = 1L;

	public ActivationNoPidFaildExeption(String message) {
		super(message);
	}
}
