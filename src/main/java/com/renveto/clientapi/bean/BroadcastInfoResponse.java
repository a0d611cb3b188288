/*
 * Reply describing one broadcast list: its JID, name, members and creation date, on top of
 * BaseResponse's status and message. NON_NULL keeps unset fields out when Jackson writes it.
 * BroadcastListResponse holds a list of these, so the same class serves a single reply and each
 * entry of a list.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BroadcastInfoResponse extends BaseResponse {

    @JsonProperty("broadcast_jid")
    protected String broadcastJid;

    @JsonProperty("list_name")
    protected String listName;

    /**
     * Members arrive as objects holding user_jid. The create and update requests, by contrast,
     * send plain JID strings.
     */
    @JsonProperty("broadcast_members")
    protected List<BroadcastMembers> broadcastMembers;

    /**
     * Kept as the raw string from the JSON, with no date parsing here.
     */
    @JsonProperty("created_date")
    protected String createdDate;

    public BroadcastInfoResponse() {
    }

    public BroadcastInfoResponse(String status, String message) {
        super(status, message);
    }

    public BroadcastInfoResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public String getBroadcastJid() {
        return broadcastJid;
    }

    public void setBroadcastJid(String broadcastJid) {
        this.broadcastJid = broadcastJid;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public List<BroadcastMembers> getBroadcastMembers() {
        return broadcastMembers;
    }

    public void setBroadcastMembers(List<BroadcastMembers> broadcastMembers) {
        this.broadcastMembers = broadcastMembers;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

	/**
	 * Prints only the JID and name. Members, date, status and message are left out.
	 */
	@Override
	public String toString() {
		return "BroadcastInfoResponse [broadcastJid = " + broadcastJid
				+ ", listName = " + listName + "] ]";
	}


}
