package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Id;

/**
 * Null fields are left out of the JSON, so a policy without sub categories has no
 * policySubCatagories key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Policy {
	@Id
	String policyId;
	String policyName;
	String policyType;
	String domain;
	String owner;
	String description;
	String fontIcon;
	String color;
	HashMap<String, Object> properties;
	String triggerId;
	public HashMap<String, Object> getProperties() {
		return properties;
	}
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}
	public String getFontIcon() {
		return fontIcon;
	}
	public void setFontIcon(String fontIcon) {
		this.fontIcon = fontIcon;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getTriggerId() {
		return triggerId;
	}
	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}
	public String getPolicyType() {
		return policyType;
	}
	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	ConcurrentHashMap<String, PolicySubCatagory> policySubCatagories;
	PolicyTrigger policyTrigger;
	public String getPolicyId() {
		return policyId;
	}
	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}
	public String getPolicyName() {
		return policyName;
	}
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	public ConcurrentHashMap<String, PolicySubCatagory> getPolicySubCatagories() {
		return policySubCatagories;
	}
	public void setPolicySubCatagories(ConcurrentHashMap<String, PolicySubCatagory> policySubCatagories) {
		this.policySubCatagories = policySubCatagories;
	}
	public PolicyTrigger getPolicyTrigger() {
		return policyTrigger;
	}
	public void setPolicyTrigger(PolicyTrigger policyTrigger) {
		this.policyTrigger = policyTrigger;
	}
	@JsonIgnore
	public PolicySubCatagoryKioskGeneral getKioskGeneral(){
		// The lookup key must match the one addCatagory derives; renaming the class orphans
		// entries stored under the old name. Another type under this key throws
		// ClassCastException.
		PolicySubCatagoryKioskGeneral subCatagory = (PolicySubCatagoryKioskGeneral) getSubCatagory(PolicySubCatagoryKioskGeneral.class.getSimpleName());
		if (subCatagory==null) {
			subCatagory = new PolicySubCatagoryKioskGeneral();
			addCatagory(subCatagory);
		}
		return subCatagory;
	}
	
	
	@JsonIgnore
	public boolean hasSubCatagory(String subCatagoryName){
		return policySubCatagories != null && policySubCatagories.containsKey(subCatagoryName);
	}

	@JsonIgnore
	public PolicySubCatagoryWeb getPolicySubCatagoryWeb(){
		PolicySubCatagoryWeb subCatagory = (PolicySubCatagoryWeb) getSubCatagory(PolicySubCatagoryWeb.class.getSimpleName());
		if (subCatagory==null) {
			subCatagory = new PolicySubCatagoryWeb();
			addCatagory(subCatagory);
		}
		return subCatagory;
	}
	@JsonIgnore
	public PolicySubCatagoryAppWhiteList getAppWhiteList(){
		PolicySubCatagoryAppWhiteList subCatagory = (PolicySubCatagoryAppWhiteList) getSubCatagory(PolicySubCatagoryAppWhiteList.class.getSimpleName());
		if (subCatagory==null) {
			subCatagory = new PolicySubCatagoryAppWhiteList();
			addCatagory(subCatagory);
		}
		return subCatagory;
	}

	@JsonIgnore
	public PolicySubCatagory getSubCatagory(String subCatagoryName){
		if (policySubCatagories == null){
			return null;
		}
		if (policySubCatagories.containsKey(subCatagoryName)) {
			return policySubCatagories.get(subCatagoryName);
		}
		else{
			return null;
		}
	}
	
	// Sub categories are keyed by the simple name of their class
	@JsonIgnore
	public void addCatagory(PolicySubCatagory catagory){
		if (policySubCatagories == null) {
			policySubCatagories = new ConcurrentHashMap<String, PolicySubCatagory>();
		}
		// Keys on the runtime class, so adding a second instance of the same type replaces the
		// first, and a subclass gets its own key.
		policySubCatagories.put(catagory.getClass().getSimpleName(), catagory);
	}
	
	@JsonIgnore
	public void remove(String subCatagoryName){
		if (policySubCatagories == null) {
			return;
		}
		policySubCatagories.remove(subCatagoryName);
	}
	
	@JsonIgnore
	public boolean isAppWhite(){
		return StringUtils.equalsIgnoreCase(getAppWhiteList().getBlockingType(), PolicySubCatagoryAppWhiteList.BLOCK_TYPE_WHITE);
	}
}
