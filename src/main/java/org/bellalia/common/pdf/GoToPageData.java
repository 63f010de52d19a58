package org.bellalia.common.pdf;

/**
 * The page the PDF reader moved to, of how many.
 */
public class GoToPageData {
	public int page;
	public int totalPages;

	public GoToPageData(int page, int totalPages) {
		this.page = page;
		this.totalPages = totalPages;
	}
}
