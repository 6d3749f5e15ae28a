/*
 * Holds one blocked app's package name, read from the store and compared with installed packages.
 */
package com.melvenia.developers.datausageminimiserlite;

/**
 * Data Usage Minimiser
 * Holds the package name of a blocked app
 */

public class Contact {
    private String pkgname;

    public Contact(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getPkgname() {
        return pkgname;
    }
}
