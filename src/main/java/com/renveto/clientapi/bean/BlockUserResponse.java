/*
 * Reply to a block request, listing blocked JIDs under blocked_jid_list. Because it is a Set, a
 * JID sent twice is kept once.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

public class BlockUserResponse extends BaseResponse {

    /**
     * Stays null when the reply lacks blocked_jid_list and nothing has been added, so readers of
     * getBlockedJidList must handle null.
     */
    @JsonProperty("blocked_jid_list")
    protected Set<String> blockedJidList;

    public BlockUserResponse() {

    }

    public BlockUserResponse(String status, String message) {
        super(status, message);
    }

    public BlockUserResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public Set<String> getBlockedJidList() {
        return blockedJidList;
    }

    public void setBlockedJidList(Set<String> blockedJidList) {
        this.blockedJidList = blockedJidList;
    }

    /**
     * No constructor creates the set, so it is made on the first add. This lets adding work on any
     * instance.
     */
    public void addBlockedJidList(String blockedJid) {
        if (this.blockedJidList == null) {
            this.blockedJidList = new HashSet<String>();
        }
        this.blockedJidList.add(blockedJid);
    }

    @Override
    public String toString() {
        return "BlockUserResponse [blockedJidList=" + blockedJidList
                + ", status=" + status + ", message=" + message + "]";
    }

}
