/*
 * Reply to an avatar upload, carrying BaseResponse's status and message plus the
 * display_picture_link JSON field. Jackson maps that field to displayPictureLink, which stays null
 * when the key is absent.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AvatarUploadResponse extends BaseResponse {

    @JsonProperty("display_picture_link")
    protected String displayPictureLink;

    public AvatarUploadResponse() {
    }

    public AvatarUploadResponse(String status, String message) {
        super(status, message);
    }

    public AvatarUploadResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public String getDisplayPictureLink() {
        return displayPictureLink;
    }

    public void setDisplayPictureLink(String displayPictureLink) {
        this.displayPictureLink = displayPictureLink;
    }

}
