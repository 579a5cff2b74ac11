/*
 * An immutable set of four int values, built only through from(). Both from() and the constructor
 * take url before content, which differs from the field order.
 */
package com.bradetix.mind42.models;

public class Licence {

    public final int name;
    public final int author;
    public final int content;
    public final int url;

    private Licence(int name, int author, int url, int content) {
        this.name = name;
        this.author = author;
        this.url = url;
        this.content = content;
    }

    public static Licence from(int name, int author, int url, int content) {
        return new Licence(name, author, url, content);
    }
}
