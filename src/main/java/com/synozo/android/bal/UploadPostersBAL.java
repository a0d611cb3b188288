/*
 * Uploads poster images for a post through the posting API and relays the result. Only status
 * "000" counts as success and reaches the handler. Any other status becomes an ErrorCode titled
 * "Error" carrying the server's message, routed through onFailureResult like transport failures.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.UploadResponse;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.List;

public class UploadPostersBAL extends BaseBAL {

  private String postId;
  private String[] fileNames;
  private List<byte[]> byteResources;
  /**
   * Static tag passed into every upload request; as a static field it is the same object for all
   * instances.
   */
  public static Object userData = "UploadPostersBAL";
  private List<String> posterUrls;
  /**
   * Index handed to the request builder together with the files and poster URLs.
   */
  private int defaultIndex;

  private String TAG = UploadPostersBAL.class.getCanonicalName();

  public UploadPostersBAL(Context context, HandleServerResponse handleServerResponse) {
    super(context, handleServerResponse);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void postServerRequest(Object... params) {
    // Expects params in order: post id, file-name array, list of image byte arrays, list of poster
    // URLs, and the default index as an Integer. A null Integer throws NullPointerException when
    // unboxed into the int field.
    postId = (String) params[0];
    fileNames = (String[]) params[1];
    byteResources = (List<byte[]>) params[2];
    posterUrls = (List<String>) params[3];
    defaultIndex = (Integer) params[4];
    postingAPIImpl.uploadPosters(RequestBAL.getUploadPosterRequest(postId, fileNames, byteResources, userData, posterUrls, defaultIndex), UploadPostersBAL.this);
  }

  /**
   * The userData parameter comes from the API callback and shadows the static field of the same
   * name.
   */
  @Override
  public void onSuccessResult(BaseResponse response, Object userData) {
    UploadResponse uploadPosterResponse = (UploadResponse) response;
    String status = uploadPosterResponse.getStatus();
    LogUtility.debug(TAG, uploadPosterResponse.toString());
    if (status.equals("000")) {
      handleServerResponse.onSuccessResult(response, userData);
    } else {
      // Error Handler here
      ErrorCode errorCode = new ErrorCode(uploadPosterResponse.getStatus(), "Error", uploadPosterResponse.getMessage());
      onFailureResult(errorCode, userData);
    }

  }

  @Override
  public void onFailureResult(ErrorCode errorCode, Object userData) {
    handleServerResponse.onFailureResult(errorCode, userData);
  }

}
