/*
 * Keeps a role's id, name and level and its zone id and name as text; the constructor sets them
 * all once and no setter changes them afterwards.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * The last role the game submitted.
 */
public class RoleInfo implements Serializable {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String zoneId;
    private String zoneName;

    /**
     * Stores the arguments as given, without checks, so any of them may be null or empty.
     */
    public RoleInfo(String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
