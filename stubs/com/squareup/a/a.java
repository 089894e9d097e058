// Stand-in for an obfuscated Square library class (com.squareup.a.a) whose static field a is its default instance.
package com.squareup.a;

public class a {

    /** The default instance. */
    public static final a a = new a();
}
