// Stand-in for the maker's SDK framework: the role the game reports.
package com.dh.platform.entities;

public class DHPlatformGameUserInfo {
    private String roleId = "";
    private String roleName = "";
    private int roleLevel;
    private long roleCTime;
    private int areaId;

    public String getRoleId() { return roleId; }

    public void setRoleId(String roleId) { this.roleId = roleId; }

    public String getRoleName() { return roleName; }

    public void setRoleName(String roleName) { this.roleName = roleName; }

    public int getRoleLevel() { return roleLevel; }

    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }

    public long getRoleCTime() { return roleCTime; }

    public void setRoleCTime(long roleCTime) { this.roleCTime = roleCTime; }

    public int getAreaId() { return areaId; }

    public void setAreaId(int areaId) { this.areaId = areaId; }
}
