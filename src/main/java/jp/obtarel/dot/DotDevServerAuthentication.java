/*
 * Holds a username, a password and the yyyy/MM/dd date they were last saved, exposed through
 * getters only and built by DotDevServerAuthenticationManager.loadCredentials.
 */
package jp.obtarel.dot;

public class DotDevServerAuthentication {
    private String username = "";
    private String password = "";
    // yyyy/MM/dd
    private String updatedAt = "";

    private DotDevServerAuthentication() {}
    
    public DotDevServerAuthentication(String username, String password, String updatedAt) {
        this.username  = username;
        this.password  = password;
        this.updatedAt = updatedAt;
    }

    public String getUsername() {
        return this.username;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public String getUpdatedAt() {
        return this.updatedAt;
    }
}
