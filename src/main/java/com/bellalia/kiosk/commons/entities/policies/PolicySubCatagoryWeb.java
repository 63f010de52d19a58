package com.bellalia.kiosk.commons.entities.policies;

import java.util.ArrayList;
import java.util.List;

/**
 * The web part of a policy: how the URL list is used (BLOCK_TYPE_NONE, BLOCK_TYPE_WHITE or
 * BLOCK_TYPE_BLACK) and the list itself.
 */
public class PolicySubCatagoryWeb extends PolicySubCatagory {

	public static final String BLOCK_TYPE_NONE = "BLOCK_TYPE_NONE";
	public static final String BLOCK_TYPE_WHITE = "BLOCK_TYPE_WHITE";
	public static final String BLOCK_TYPE_BLACK = "BLOCK_TYPE_BLACK";

	String blockingType = BLOCK_TYPE_NONE;
	List<String> urlList = new ArrayList<String>();

	public String getBlockingType() {
		return blockingType;
	}

	public void setBlockingType(String blockingType) {
		this.blockingType = blockingType;
	}

	public List<String> getUrlList() {
		return urlList;
	}

	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}
}
