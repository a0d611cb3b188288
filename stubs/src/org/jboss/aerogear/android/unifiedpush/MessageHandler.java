// Stand-in for AeroGear UnifiedPush's push message handler (FCM needs the Play services app, not here).
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;
import android.os.Bundle;

public interface MessageHandler {
    void onMessage(Context context, Bundle message);
}
