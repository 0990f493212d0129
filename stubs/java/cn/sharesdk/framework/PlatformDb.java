// Stands in for ShareSDK's PlatformDb: the signed-in account of one platform.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId, token, userName, userIcon, userGender;
    private long expiresIn;

    synchronized void signIn(String userId, String token, String userName, String userIcon, String userGender, long expiresIn) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
        this.userIcon = userIcon;
        this.userGender = userGender;
        this.expiresIn = expiresIn;
    }

    synchronized void clear() {
        signIn(null, null, null, null, null, 0);
    }

    public synchronized boolean isValid() {
        return token != null && token.length() > 0;
    }

    public synchronized String getUserId() { return userId; }

    public synchronized String getToken() { return token; }

    public synchronized String getUserName() { return userName; }

    public synchronized String getUserIcon() { return userIcon; }

    public synchronized String getUserGender() { return userGender; }

    public synchronized long getExpiresIn() { return expiresIn; }
}
