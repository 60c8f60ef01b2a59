package jp.obtarel.platform;

/**
 * The class representing a purchase transaction.
 */
public class PlatformTransaction
{
    private String id;

    public PlatformTransaction(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
