// Stand-in for the Facebook SDK's token source (the Facebook app and servers are not here).
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
