package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PolicySubCatagoryAppWhiteList extends PolicySubCatagory{

	public static final String BLOCK_TYPE_NONE="BLOCK_TYPE_NONE";
	public static final String BLOCK_TYPE_WHITE="BLOCK_TYPE_WHITE";
	public static final String BLOCK_TYPE_BLACK="BLOCK_TYPE_BLACK";
	public static final String BOOT_PACKAGE = "boot_package";
	
	List<String> appList = new ArrayList<String>();
	/**
	 * New lists default to white, so an unconfigured list makes Policy.isAppWhite true.
	 */
	String blockingType = BLOCK_TYPE_WHITE;
	
	HashMap<String,Object> appListMetaData;

	public List<String> getAppList() {
		return appList;
	}

	public void setAppList(List<String> appList) {
		this.appList = appList;
	}
	
	
	public String getBlockingType() {
		return blockingType;
	}

	public void setBlockingType(String blockingType) {
		this.blockingType = blockingType;
	}

	public HashMap<String,Object> getAppListMetaData() {
		return appListMetaData;
	}

	public void setAppListMetaData(HashMap<String,Object> appListMetaData) {
		this.appListMetaData = appListMetaData;
	}
	
	@JsonIgnore
	public boolean hasBootPackage(){
		return appListMetaData != null && appListMetaData.containsKey(BOOT_PACKAGE);
	}
	
	@JsonIgnore
	public String getBootPackage(){
		return (String) appListMetaData.get(BOOT_PACKAGE);
	}
	@JsonIgnore
	public List<String> getAlwaysAllowListFromPolicy(){
		ArrayList<String> list = new ArrayList<String>();
		if (appListMetaData == null)  return list;
		if (!appListMetaData.containsKey("policy_always_allowed_list")) return list;
		String policyAlwaysAllowedList = (String)appListMetaData.get("policy_always_allowed_list");
		if (StringUtils.isEmpty(policyAlwaysAllowedList)) return list;
		Collections.addAll(list,StringUtils.split(policyAlwaysAllowedList, ","));
		return list;
		
	}
}
