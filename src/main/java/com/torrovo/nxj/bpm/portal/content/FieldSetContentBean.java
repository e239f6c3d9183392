/*
 * Describes one labelled, ordered set of form fields: its label, a sort position, the operand list
 * it holds and a temporary-container flag, with toString for debugging. Nothing is validated; the
 * label starts as "", the order as 0 and the flag as false.
 */
package com.torrovo.nxj.bpm.portal.content;

public class FieldSetContentBean
{
    protected String fieldSetLabel = "";
    /**
     * Null until set; toString then prints "null" in its place.
     */
    private OperandListBean operandListBean;
    private int order =0;
    /**
     * Exposed as the bean property "isTempContainer" through setIsTempContainer and
     * getIsTempContainer.
     */
    protected boolean isTempContainer = false;

    /**
     * @param fieldSetLabel The fieldSetLabel to set.
     */
    public void setFieldSetLabel(String fieldSetLabel)
    {
        this.fieldSetLabel = fieldSetLabel;
    }

    /**
     * @return Returns the fieldSetLabel.
     */
    public String getFieldSetLabel()
    {
        return fieldSetLabel;
    }

    /**
     * @return Returns the order.
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @param order The order to set.
     */
    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * @return Returns the operandListBean.
     */
    public OperandListBean getOperandListBean()
    {
        return operandListBean;
    }

    /**
     * @param operandListBean The operandListBean to set.
     */
    public void setOperandListBean(OperandListBean operandListBean)
    {
        this.operandListBean = operandListBean;
    }
    
    public void setIsTempContainer(boolean isTempContainer)
    {
        this.isTempContainer = isTempContainer;
    }
    
    public boolean getIsTempContainer()
    {
        return(isTempContainer);
    }
	/**
	 * Example: label "Details" with order 2 prints "[FieldSetBean: label='Details' order='2'
	 * operandList='...']", where the operand list is rendered by its own toString.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[FieldSetBean: ");
		buf.append("label='").append(getFieldSetLabel()).append("'");
		buf.append(" order='").append(getOrder()).append("'");
		buf.append(" operandList='").append(getOperandListBean()).append("'");
		buf.append("]");
		return(buf.toString());
	}
  
}
