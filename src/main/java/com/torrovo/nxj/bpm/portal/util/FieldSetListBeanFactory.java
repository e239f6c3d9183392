/*
 * Builds a FieldSetListBean from a vector of form items by resolving each operand against the root
 * process through the BPMProxy, keeping the items in input order. A lone OperandContentBean is
 * wrapped in a temporary, unlabelled FieldSetContentBean, while a FieldSetContentBean has its
 * operands resolved and its operand list replaced. Root lookup, title stripping and attachment
 * filenames come from ProcessHelper.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.LabelPathFormatException;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.portal.PortalException;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.FieldSetListBean;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;

import java.util.Iterator;
import java.util.Vector;

/*
   this class creates a FieldSetListBean object given a process object.
   The process object specifies which Operands should be displayed in it's
   associated FieldSetContentBeans.
*/

public class FieldSetListBeanFactory extends ProcessHelper{
	
	private BPMProxy proxy = null;

	public FieldSetListBeanFactory(BPMProxy p){
		proxy = p;
	}

	public FieldSetListBean createFieldSetListBean(Process p, Vector fieldsetList) throws PortalException{

		FieldSetListBean fieldsetListBean = new FieldSetListBean();
		
		Process rootProcess = getRootProcess(p, proxy);
		String rootId = rootProcess.getId();

		Iterator itrfieldsetList = fieldsetList.iterator();
		
		// Compared below with "/" plus an operand label to flag the instance-title operand; only
		// operands inside fieldsets are checked.
		String instanceTitle = removeRootLabelFromPath(p.getAttribute("instanceTitle"));
		
		while(itrfieldsetList.hasNext()){
			// Items of any other type are dropped without notice.
			Object obj = itrfieldsetList.next();
			if (obj instanceof OperandContentBean){
				OperandContentBean ocb = (OperandContentBean)obj;
				try{
					LabelPath lp = new LabelPath("operand://" + rootId + ocb.getOperandLabelPath());
					Operand o =(Operand)proxy.get(lp);
					ocb.setOperand(o);

					/*	    
					To display the filename of attachment in view mode
					*/

					String runtimeEditor = ocb.getRuntimeEditor();
					
					// For file-browser editors, the operand's value is turned into a filename for
					// display.
					if (runtimeEditor != null && runtimeEditor.equalsIgnoreCase("file_browser")){
						   ocb.setAttachmentFilename(getAttachmentFilename(ocb.getValue()));
					}


					OperandListBean olb = new OperandListBean();
					olb.addOperand(ocb);

					FieldSetContentBean fscb = new FieldSetContentBean();
					fscb.setFieldSetLabel("");
					// The temporary container lets a lone operand sit among the fieldsets; it
					// copies the operand's order value.
					fscb.setIsTempContainer(true);
					fscb.setOrder(ocb.getOrder());
					fscb.setOperandListBean(olb);
					fieldsetListBean.addFormItem(fscb);
					ocb = null;
				}
				catch(BPMProxyException e){
					// A lone operand that fails is logged and skipped, while a failure inside a
					// fieldset below aborts the whole build with PortalException.
					System.out.println("Unable to get Operand using LabelPath");
				}
				catch(LabelPathFormatException e){
					// the operand is skipped
				}
			}else if (obj instanceof FieldSetContentBean){
				// The input bean is changed in place: its operand list is swapped for a rebuilt
				// one holding the same beans, now with their operands set.
				FieldSetContentBean fscb = (FieldSetContentBean) obj;

				OperandListBean olb = fscb.getOperandListBean();
				OperandListBean updatedOLB = new OperandListBean();
				Iterator itrOperands = olb.getOperands().iterator();
				while(itrOperands.hasNext()){
					OperandContentBean ocb = (OperandContentBean) itrOperands.next();
					LabelPath lp = null;
					try{
						lp = new LabelPath("operand://" + rootId + ocb.getOperandLabelPath());
						Operand o = (Operand)proxy.get(lp);
						ocb.setOperand(o);

						if (instanceTitle != null && instanceTitle.equals("/" + o.getLabel()))
							ocb.setIsInstanceTitle("true");
							

					/*	    
						To display the filename of attachment in view mode
					*/

						String runtimeEditor = ocb.getRuntimeEditor();
					
						if (runtimeEditor != null && runtimeEditor.equalsIgnoreCase("file_browser")){
								ocb.setAttachmentFilename(getAttachmentFilename(ocb.getValue()));
						}

						updatedOLB.addOperand(ocb);
						ocb = null;

					}catch(BPMProxyException e){
						throw new PortalException("Unable to get Operand using LabelPath ", e);
					}catch(LabelPathFormatException e){
						throw new PortalException("Error creating LabelPath :" + rootId + ocb.getOperandLabelPath(), e);
					}
				}

				fscb.setOperandListBean(updatedOLB);
				
				fieldsetListBean.addFormItem(fscb);

			}
		}
		
		return fieldsetListBean;
	}
}
