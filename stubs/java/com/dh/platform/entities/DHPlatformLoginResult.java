// Stand-in for the maker's SDK framework: the game server's answer to a login check.
package com.dh.platform.entities;

public class DHPlatformLoginResult {
    public String memo;
}
