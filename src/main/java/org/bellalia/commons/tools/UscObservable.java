/*
 * Makes every notifyObservers call reach observers by marking the object changed first, which
 * plain Observable requires before it notifies.
 */
package org.bellalia.commons.tools;

import java.util.Observable;

public class UscObservable extends Observable {

	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}
}
