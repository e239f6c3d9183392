package com.torrovo.nxj.bpm.portal.content;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link OperandContentBean OperandContentBean} objects.
 */
public class OperandListBean {
    protected List operands = new ArrayList();

    public OperandListBean() {
        super();
    }

    /**
     * @return the list itself, so that sorting it sorts the bean
     */
    public List getOperands() {
        return operands;
    }

    public void addOperand(OperandContentBean ocb) {
        operands.add(ocb);
    }

    public int getSize() {
        return operands.size();
    }

    public String toString() {
        return getClass().getName() + ":" + operands;
    }
}
