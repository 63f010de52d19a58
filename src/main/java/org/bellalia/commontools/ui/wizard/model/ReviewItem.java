package org.bellalia.commontools.ui.wizard.model;

/**
 * One line of a wizard's review: a page's title, the value chosen on it and the page's key.
 */
public class ReviewItem {
	private final String title;
	private final String displayValue;
	private final String pageKey;

	public ReviewItem(String title, String displayValue, String pageKey) {
		this.title = title;
		this.displayValue = displayValue;
		this.pageKey = pageKey;
	}
}
