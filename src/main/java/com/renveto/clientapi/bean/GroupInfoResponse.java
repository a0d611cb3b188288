/*
 * Group details returned by the server: owner JID, group JID, subject, member list, creation date
 * and avatar URL, each under a snake_case JSON key. NON_NULL inclusion means Jackson leaves out
 * any null field when it writes this object, so a partly filled response yields only the keys that
 * were set.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupInfoResponse extends BaseResponse {

    @JsonProperty(value = "owner_jid")
    protected String ownerJid;

    @JsonProperty(value = "group_jid")
    protected String groupJid;

    @JsonProperty(value = "group_subject")
    protected String groupSubject;

    /**
     * Each element is a GroupMembers object that Jackson builds from one entry of the
     * "group_members" array.
     */
    @JsonProperty(value = "group_members")
    protected List<GroupMembers> groupMembers;

    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    @JsonProperty(value = "created_date")
    protected String createdDate;

    @JsonProperty(value = "avatar_url")
    protected String avatarUrl;


    public GroupInfoResponse() {
        super();
    }

    public GroupInfoResponse(String status, String message) {
        super(status, message);
    }

    /**
     * Hands the given response to BaseResponse's copy constructor; the group fields declared here
     * start out null.
     */
    public GroupInfoResponse(BaseResponse response) {
        super(response);
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getGroupSubject() {
        return groupSubject;
    }

    public void setGroupSubject(String groupSubject) {
        this.groupSubject = groupSubject;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public List<GroupMembers> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<GroupMembers> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Prints only groupJid and the members, leaving out the subject, owner, date, avatar, status
     * and message.
     */
    @Override
    public String toString() {
        // With a list, each member is printed through its own toString inside the brackets;
        // without one, the text says there are no members.
        if(groupMembers != null) {
            return "GroupCreateResponse [groupJid = " + groupJid + ", groupMembers = ["
                    + Arrays.toString(groupMembers.toArray()) + "] ]";
        }
        else{
            return "GroupCreateResponse [groupJid = " + groupJid + ", no groupMembers ";
        }
    }
}
