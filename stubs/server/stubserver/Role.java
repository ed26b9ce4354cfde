// Stand-in for the game's own backend server: a role as the stand-in keeps it in memory.
package stubserver;

/** The role last submitted for a user (POST /v1/users/roles). */
public record Role(long userId, String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
}
