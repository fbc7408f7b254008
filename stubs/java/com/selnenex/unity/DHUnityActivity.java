// Stand-in for Unity's player activity and its DH bridge: a plain Activity; it shows no player.
package com.selnenex.unity;

import android.app.Activity;
import android.os.Bundle;

public class DHUnityActivity extends Activity {
    static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }
}
