package com.radix.activation;

import org.bellalia.commons.tools.UscObservable;

/**
 * The licence state of this program: how many clients its licence covers. Nothing is licensed
 * until the licence server grants an activation; refresh reads what is stored.
 */
public class ActivationManager {
	public UscObservable onClientCountChanged = new UscObservable();
	public UscObservable onActivate = new UscObservable();

	protected Activate activate;
	protected int model;
	protected int currnetNumberOfClients;

	public ActivationManager() {
	}

	public ActivationManager(Activate activate, int model) {
		this.activate = activate;
		this.model = model;
		refresh();
	}

	public int getCurrnetNumberOfClients() {
		return currnetNumberOfClients;
	}

	public boolean isActivated() {
		try {
			return activate != null && activate.isActivate(model);
		} catch (ActivationFaildExeption e) {
			return false;
		}
	}

	/** Activates with the product id unless already activated; true when activated. */
	public boolean checkOrActivate(String productID) {
		if (isActivated()) {
			return true;
		}
		try {
			if (activate.overInternt(model, productID)) {
				refresh();
				onActivate.notifyObservers();
				return true;
			}
		} catch (ActivationFaildExeption e) {
			// refused or not reached: stays unactivated
		}
		return false;
	}

	protected void refresh() {
		int clients = isActivated() ? activate.getCustomersCount() : 0;
		if (clients != currnetNumberOfClients) {
			currnetNumberOfClients = clients;
			onClientCountChanged.notifyObservers(clients);
		}
	}
}
