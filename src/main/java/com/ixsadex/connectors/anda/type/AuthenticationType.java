/*
 * Authentication modes with a case-insensitive lookup that uppercases before valueOf.
 */
package com.ixsadex.connectors.anda.type;

public enum AuthenticationType
{
  BASIC,
  REQUEST;

  public static AuthenticationType valueOfIgnoreCase(String s)
  {
    return valueOf(s.toUpperCase());
  }
}
