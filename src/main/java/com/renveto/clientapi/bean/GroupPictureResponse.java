/*
 * Reply that carries the link to a group's display picture. Because of NON_NULL inclusion, a null
 * link is left out when this object is serialized.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupPictureResponse extends BaseResponse {

	@JsonProperty(value = "display_picture_link")
	protected String displayPictureLink;

	public GroupPictureResponse() {
		super();
	}

	public GroupPictureResponse(String status, String message) {
		super(status, message);
	}

	/**
	 * Takes over whatever BaseResponse's copy constructor copies from the given response; the link
	 * stays null until it is set.
	 */
	public GroupPictureResponse(BaseResponse response) {
		super(response);
	}

	public String getDisplayPictureLink() {
		return displayPictureLink;
	}

	public void setDisplayPictureLink(String displayPictureLink) {
		this.displayPictureLink = displayPictureLink;
	}

	@Override
	public String toString() {
		return "GroupPictureResponse [displayPictureLink = "
				+ displayPictureLink + "]";
	}
}
