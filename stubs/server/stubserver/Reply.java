// Stand-in for the game's own backend server: one entry of a question's thread, kept in memory.
package stubserver;

/** An entry of a question's thread (GET /v1/complaints/replications/{id}): fromUser 1 user, 0 support. */
public record Reply(long id, long questionId, String content, String createdTime, int fromUser, String userId,
                    String userName, String managerAccount, int stars) {
}
