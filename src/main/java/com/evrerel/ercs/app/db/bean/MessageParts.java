package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity for one part of a stored mail (table message_parts). root is the id of the
 * part's top part; the set_message_part_root trigger fills it for a top part, and the
 * delete_message trigger removes all parts of a mail by it.
 */
public class MessageParts {

    private Long id;
    private Long root;

    public MessageParts() {
    }

    public MessageParts(Long id) {
        this.id = id;
    }

    public MessageParts(Long id, Long root) {
        this.id = id;
        this.root = root;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRoot() {
        return root;
    }

    public void setRoot(Long root) {
        this.root = root;
    }

}
