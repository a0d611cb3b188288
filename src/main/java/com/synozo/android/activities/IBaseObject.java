/*
 * Contract for objects that report and accept an OBJECT_TYPE tag: base, ad or message.
 */
package com.synozo.android.activities;

public abstract interface IBaseObject {

    public enum OBJECT_TYPE {
        BASE_OBJECT,
        AD_OBJECT,
        MESSAGE_OBJECT
    }

    public OBJECT_TYPE  getObjectType();
    public void setObjectType(OBJECT_TYPE object_type);
}
