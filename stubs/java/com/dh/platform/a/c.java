// Stand-in for the maker's SDK framework: the answer of the game server's order request.
package com.dh.platform.a;

import com.dh.platform.entities.DHPlatformOrderResult;

public interface c {
    void onResult(DHPlatformOrderResult orderResult);

    void onFailed(int stateCode, String msg);
}
