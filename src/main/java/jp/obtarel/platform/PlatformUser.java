package jp.obtarel.platform;

import com.obtarel.west.lcd.sdk.user.User;

/**
 * The class representing a platform user, built from the LCD user.
 */
public class PlatformUser
{
    private String id;

    public PlatformUser(User user) {
        this.id = String.valueOf(user.getUserId());
    }

    /**
     * @return The user id as text.
     */
    public String getId() {
        return this.id;
    }

    /**
     * The LCD user has no nickname, so this is empty.
     */
    public String getNickname() {
        return "";
    }

    /**
     * The LCD user has no grade, so this is 0.
     */
    public int getGrade() {
        return 0;
    }
}
