package com.renveto.clientapi.bean;

import java.util.ArrayList;
import java.util.List;

public class AddressBookInfoResponse extends BaseResponse {

    /**
     * Only the no-arg constructor creates this list. After the other two constructors it is null
     * until setRenvetoUsers runs, and addRenvetoUser then throws NullPointerException.
     */
    protected List<RenvetoContact> renveto_users;

    public AddressBookInfoResponse() {
        renveto_users = new ArrayList<RenvetoContact>();
    }

    public AddressBookInfoResponse(String status, String message) {
        super(status, message);
    }

    public AddressBookInfoResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public List<RenvetoContact> getRenvetoUsers() {
        return renveto_users;
    }

    /**
     * The given list is stored, not copied, so later adds write into the caller's list.
     */
    public void setRenvetoUsers(List<RenvetoContact> renveto_users) {
        this.renveto_users = renveto_users;
    }

    public void addRenvetoUser(RenvetoContact renveto_user) {
        this.renveto_users.add(renveto_user);
    }

    @Override
    public String toString() {
        return "AddressBookInfoResponse [renveto_users=" + renveto_users
                + ", status=" + status + ", message=" + message + "]";
    }

}
