// Stand-in for the Facebook SDK's login callback (the Facebook app and servers are not here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
