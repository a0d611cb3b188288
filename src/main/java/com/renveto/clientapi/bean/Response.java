/*
 * Wraps one server reply and decides whether it succeeded, keeping the device and user information
 * that the call used. The constructor that takes a body sets errorCode once, and isSuccess reads
 * the body's status again each time it is called.
 */
package com.renveto.clientapi.bean;

public class Response  {
	
	private DeviceInfo deviceInfo;
	private UserRequest userInfo;
	private BaseResponse body;
	private ErrorCode errorCode;

	public Response()
	{
	}
	
	public UserRequest getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserRequest userInfo) {
		this.userInfo = userInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public Response(BaseResponse body) {
		this.body = body;
		// A status of "000" leaves errorCode null; for example, status "104" gives an ErrorCode
		// with code "104" and the body's message.
		if (body != null && !"000".equals(body.getStatus())) {
			this.errorCode = new ErrorCode(body.getStatus(), body.getMessage(),
					body.getMessage());
		} else if(body == null){
			// A missing body is reported as "no content" with an empty code, so callers still get
			// an ErrorCode to read.
			this.errorCode = new ErrorCode("", "no content",
					"no content from server");
		}
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public BaseResponse getBody() {
		return body;
	}

	/**
	 * Swaps in a new body but leaves errorCode as it was.
	 */
	public void setBody(BaseResponse body) {
		this.body = body;
	}

	/**
	 * Only a non-null body whose status is "000" counts as a success; a Response made with the
	 * no-argument constructor reports false.
	 */
	public boolean isSuccess() {
		return this.body != null && "000".equals(this.body.getStatus());
	}

	@Override
	public String toString() {
		return "Response [errorCode=" + errorCode + ", body=" + body + "]";
	}
}
