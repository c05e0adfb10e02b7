// Stand-in for the host chat app's contact selector entry (JSON keys "id" and "name").
package com.quaviro.contact.selector;

public class SelectorModel {
    private String id;
    private String name;

    public SelectorModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
