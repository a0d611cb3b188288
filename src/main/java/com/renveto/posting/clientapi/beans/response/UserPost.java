/*
 * Extends PostFound with four per-user boolean flags, blocked, flagged, favorite and delisted,
 * each false until set.
 */
package com.renveto.posting.clientapi.beans.response;

public class UserPost extends PostFound {

	/**
	 * These flags are primitives, so absent values read as false rather than null.
	 */
	private boolean blocked;
	private boolean flagged;
	private boolean favorite;
	private boolean delisted;
	
	public boolean isBlocked() {
		return blocked;
	}
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	public boolean isFlagged() {
		return flagged;
	}
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public boolean isDelisted() {
		return delisted;
	}
	public void setDelisted(boolean delisted) {
		this.delisted = delisted;
	}
	/**
	 * Builds the text from this class's flags, then the inherited values read through PostFound's
	 * getters, such as category, heading, amount, location, post and poster ids, counts and post
	 * date.
	 */
	@Override
	public String toString() {
		return "UserPost [flagged=" + flagged + ", favorite=" + favorite
				+ ", delisted=" + delisted + ", getCategoryId()="
				+ getCategoryId() + ", getImages()=" + getImages()
				+ ", getHeading()=" + getHeading() + ", getDescription()="
				+ getDescription() + ", getAmount()=" + getAmount()
				+ ", getCurrency()=" + getCurrency() + ", getLatitude()="
				+ getLatitude() + ", getLongitude()=" + getLongitude()
				+ ", getKeywords()=" + getKeywords()
				+ ", getParentCategoryId()=" + getParentCategoryId()
				+ ", getCity()=" + getCity() + ", getState()=" + getState()
				+ ", getCountry()=" + getCountry() + ", getPostId()="
				+ getPostId() + ", getPosterId()=" + getPosterId()
				+ ", getLikeCount()=" + getLikeCount() + ", getSeenCount()="
				+ getSeenCount() + ", getFlagCount()=" + getFlagCount()
				+ ", getPostDate()=" + getPostDate() + "]";
	}
	
	
}
