/*
 * Exposes static getters for a username and a password; both return fixed literals and hold no
 * state.
 */
package jp.obtarel.dot;

public class Credentials
{

  public static String getUsername()
  {
    return "";
  }

  public static String getPassword()
  {
    return "";
  }
}
