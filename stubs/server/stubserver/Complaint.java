// Stand-in for the game's own backend server: a customer-service question as the stand-in keeps it in memory.
package stubserver;

/** A customer-service question (POST /v1/complaints); userId is the user's uid. */
public record Complaint(long id, String userId, String userName, String content, String roleId, String roleName,
                        String serverId, String serverName, String createdTime) {
}
