/*
 * Builds an OperandListBean from a vector of Hashtables, each describing one operand by the keys
 * order, operandMessage, displayType and operandPath. Each entry gets a new OperandContentBean
 * whose operand is fetched through the BPMProxy from the root process, with attachment filenames
 * filled in for file-browser editors.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/*
   this class creates an OperandListBean object given a process object
   and a list of operand descriptions (order, message, display type and path).
*/

public class OperandListBeanFactory extends ProcessHelper{

	private BPMProxy proxy = null;
	
	public OperandListBeanFactory(BPMProxy p){
		proxy = p;
	}
	
	public OperandListBean createOperandListBean(Process p, Vector operandList) throws PortalException{
		OperandListBean operandListBean = new OperandListBean();
		
		Process rootProcess = getRootProcess(p, proxy);
		String rootId = rootProcess.getId();

		Iterator operList = operandList.iterator();
		
		while(operList.hasNext()){
			OperandContentBean ocb = new OperandContentBean();
			// Each element must be a Hashtable and order an Integer; anything else throws
			// ClassCastException out of the method.
			Hashtable ht = (Hashtable)operList.next();
			Integer order = (Integer)ht.get("order");
           	String message = (String)ht.get("operandMessage");
           	String displayType = (String)ht.get("displayType");
			String operandPath = (String)ht.get("operandPath");

			try{
					LabelPath lp = new LabelPath("operand://" + rootId + operandPath);
					Operand o =(Operand)proxy.get(lp);
					ocb.setOperand(o);
					ocb.setOrder(order);
					ocb.setDisplayType(displayType);
					ocb.setMessage(message);

					/* To display the filename of attachment in view mode */		    
				
					String runtimeEditor = ocb.getRuntimeEditor();	   		    
					if (runtimeEditor != null && runtimeEditor.equalsIgnoreCase("file_browser"))
					ocb.setAttachmentFilename(getAttachmentFilename(ocb.getValue()));
	
				    operandListBean.addOperand(ocb);
    				ocb = null;
					
				}
				catch(BPMProxyException e){
					// A failing entry is logged or skipped without notice and left out, so the
					// result can hold fewer operands than the input; order values are copied but
					// not used to sort.
					System.out.println("Unable to get Operand using LabelPath");
				}
				catch(LabelPathFormatException e){
					// the operand is skipped
				}
			      
		}
		
		return operandListBean;
		
	}	
}
