/*
 * Public fields with no logic; rank is held as text while the reading figures are ints.
 */
package app.userinfo;

/**
 * The user's own figures on the mine tab: name and avatar, VIP and verification, rank and reading.
 */
public class UserStats {
    public String nick;
    public String avatar;
    public boolean isVip;
    public boolean verified;
    public String rank;
    public int readBookCount;
    public int todayReadMinutes;
    public int totalReadHours;
}
