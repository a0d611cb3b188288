/*
 * Reply to a forgot-password request that carries an email next to the status and message it
 * inherits from BaseResponse.
 */
package com.renveto.clientapi.bean;

public class ForgotPasswordResponse extends BaseResponse{

    protected String email;

    public ForgotPasswordResponse(){
        super();
    }

    public ForgotPasswordResponse(String status, String message) {
        super(status, message);
    }


    /**
     * Passes the given response to the BaseResponse copy constructor; email stays null.
     */
    public ForgotPasswordResponse(BaseResponse response){
        super(response);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


}
