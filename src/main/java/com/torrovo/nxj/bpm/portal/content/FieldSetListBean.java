package com.torrovo.nxj.bpm.portal.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a form in their order: {@link FieldSetContentBean FieldSetContentBean}
 * objects, each a field set or a single operand.
 */
public class FieldSetListBean {
    protected List fieldSetItems = new ArrayList();

    public FieldSetListBean() {
        super();
    }

    /**
     * @return the list itself, so that sorting it sorts the bean
     */
    public List getFieldSetItems() {
        return fieldSetItems;
    }

    public void addFormItem(FieldSetContentBean fscb) {
        fieldSetItems.add(fscb);
    }
}
