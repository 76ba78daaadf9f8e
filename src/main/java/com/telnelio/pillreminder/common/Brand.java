/*
 * A fixed set of pill brands, each holding a lowercase name, a numeric id and the number of pill
 * days in its blister. getBrandWithId maps an id back to its brand, and toString gives the name.
 */
package com.telnelio.pillreminder.common;

public class Brand {
	private final String name;
	private final int id;
	private int blisterCount;

	private Brand(String name, int id, int blisterCount) {
		this.name = name;
		this.id = id;
		this.blisterCount = blisterCount;
	}

	public int blisterCount() {
		return this.blisterCount;
	}

	/**
	 * Every brand has 21 pill days except CERELLE, which has 28 and so leaves no break in the
	 * 28-day cycle that Settings uses.
	 */
	public static final Brand GEDERAL20 = new Brand("gederal20", 0, 21);
	public static final Brand GEDERAL30 = new Brand("gederal30", 1, 21);
	public static final Brand MILLINETTE20 = new Brand("millinette20", 2, 21);
	public static final Brand MILLINETTE30 = new Brand("millinette30", 3, 21);
	public static final Brand RIGEVIDON = new Brand("rigevidon", 4, 21);
	public static final Brand TRIREGOL = new Brand("triregol", 5, 21);
	public static final Brand CERELLE = new Brand("cerelle", 6, 28);
	public static final Brand LUCETTE = new Brand("lucette", 7, 21);
	public static final Brand CILIQUE = new Brand("cilique", 8, 21);

	@Override
	public String toString() {
		return this.name;
	}

	public int toInt() {
		return this.id;
	}

	public static Brand getBrandWithId(int id) {
		switch (id) {
		case 0:
			return GEDERAL20;
		case 1:
			return GEDERAL30;
		case 2:
			return MILLINETTE20;
		case 3:
			return MILLINETTE30;
		case 4:
			return RIGEVIDON;
		case 5:
			return TRIREGOL;
		case 6:
			return CERELLE;
		case 7:
			return LUCETTE;
		case 8:
			return CILIQUE;
		// Ids outside 0 to 8 give null.
		default:
			return null;
		}
	}
}
