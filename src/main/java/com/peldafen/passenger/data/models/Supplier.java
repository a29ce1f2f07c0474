/*
 * Supplier data model holding display fields (title, subtitle, logo), integer amounts, a company
 * id and an etp timestamp kept as a Joda DateTime.
 */
package com.peldafen.passenger.data.models;

import org.joda.time.DateTime;

public class Supplier extends Model {
	
	private int amount;
	private String companyId;
	private int defaultAmount;
	private DateTime etp;
	private String logo;
	private String subTitle;
	private String title;


	public int getAmount() {
		return amount;
	}

	/**
	 * Returns only this class's own companyId, with no fallback to the parent model's value.
	 */
	@Override
	public String getCompanyId() {
		return companyId;
	}

	public int getDefaultAmount() {
		return defaultAmount;
	}

	public DateTime getEtp() {
		return etp;
	}

	public String getLogo() {
		return logo;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setCompanyId(String id) {
		companyId = id;
	}

	public void setDefaultAmount(int defaultAmount) {
		this.defaultAmount = defaultAmount;
	}

	public void setEtp(DateTime etp) {
		this.etp = etp;
	}

	/**
	 * String overload parses with Joda's ISO parser; a malformed string throws
	 * IllegalArgumentException and leaves etp unchanged.
	 */
	public void setEtp(String etp) {
		this.etp = DateTime.parse(etp);
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
