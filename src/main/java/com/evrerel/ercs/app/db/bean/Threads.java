package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity for one entry of a mail thread (table threads). root is the id of the thread's
 * first entry; the set_thread_root trigger fills it for a first entry.
 */
public class Threads {

    private Long id;
    private Long root;

    public Threads() {
    }

    public Threads(Long id) {
        this.id = id;
    }

    public Threads(Long id, Long root) {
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
