// Stand-in for the game's own backend server: a user account as the stand-in keeps it in memory.
package stubserver;

/** A user of the stand-in backend. Tokens change on every login and refresh; binding changes the account. */
public final class User {
    private final long id;
    private final String uid;
    volatile String openType;
    volatile String account;
    volatile String nickName;
    volatile String email;
    volatile String token;
    volatile String refreshToken;
    volatile Role role;

    User(long id, String openType, String account, String nickName, String email) {
        this.id = id;
        this.uid = String.valueOf(10_000_000L + id);
        this.openType = openType;
        this.account = account;
        this.nickName = nickName;
        this.email = email;
    }

    public long getId() { return id; }
    public String getUid() { return uid; }
    public String getOpenType() { return openType; }
    public String getAccount() { return account; }
    public String getNickName() { return nickName; }
    public String getEmail() { return email; }
    public String getToken() { return token; }
    public String getRefreshToken() { return refreshToken; }
    /** The last role submitted for this user, or null. */
    public Role getRole() { return role; }
}
