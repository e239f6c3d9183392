package com.torrovo.nxj.bpm.portal.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes of an activity: {@link NoteContentBean NoteContentBean} objects.
 */
public class NoteListBean {
    protected List notes = new ArrayList();

    public NoteListBean() {
        super();
    }

    /**
     * @return the list itself, so that sorting it sorts the bean
     */
    public List getNotes() {
        return notes;
    }

    public void addNote(NoteContentBean ncb) {
        notes.add(ncb);
    }
}
