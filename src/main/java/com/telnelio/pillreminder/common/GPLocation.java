/*
 * Holds one GP practice as plain fields that the caller fills through setters; id, lat and lng can
 * be set but are not read here. getAddressLines returns the object's own list, so a caller that
 * changes that list changes the practice.
 */
package com.telnelio.pillreminder.common;

import java.util.ArrayList;

/**
 * One GP practice as the GP service describes it. Address lines keep the order they were added in.
 */
public class GPLocation {

	protected int id;
	protected String name;
	protected String postcode;
	protected String telephone;
	protected ArrayList<String> addressLines = new ArrayList<String>();
	protected double lat;
	protected double lng;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPostcode() {
		return this.postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getTelephone() {
		return this.telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public ArrayList<String> getAddressLines() {
		return this.addressLines;
	}

	/**
	 * Appends as given, in order; duplicates and nulls are kept.
	 */
	public void addAddressLine(String line) {
		this.addressLines.add(line);
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
