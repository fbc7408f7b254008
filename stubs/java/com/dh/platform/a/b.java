// Stand-in for the maker's SDK framework: the answer of the game server's login check.
package com.dh.platform.a;

import com.dh.platform.entities.DHPlatformLoginResult;

public interface b {
    void onResult(DHPlatformLoginResult loginResult);

    void onFailed(int stateCode, String msg);
}
