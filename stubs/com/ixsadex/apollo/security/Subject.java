// Stand-in for the platform (host): the user searching.
package com.ixsadex.apollo.security;

public class Subject {
    private final String principal;

    public Subject(String principal) {
        this.principal = principal;
    }

    public String getPrincipal() { return principal; }
}
