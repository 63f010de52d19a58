package com.radix.activation;

import org.bellalia.commons.tools.UscObservable;

/**
 * The licence state of this machine: how many clients its licence covers. Nothing is licensed
 * until the licence server accepts an activation.
 */
public class ActivationManager {
	public UscObservable onClientCountChanged = new UscObservable();
	public UscObservable onActivate = new UscObservable();

	protected int currnetNumberOfClients;

	public int getCurrnetNumberOfClients() {
		return currnetNumberOfClients;
	}
}
