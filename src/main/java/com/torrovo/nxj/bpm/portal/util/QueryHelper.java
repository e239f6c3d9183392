package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.portal.content.FieldSetContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandContentBean;
import com.torrovo.nxj.bpm.portal.content.OperandListBean;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

public class QueryHelper {

	/**
	 * Starting from the given process, query it and each of its ancestors up to
	 * the top-most one, including the operands and statuses of every process.
	 * 
	 * @param id
	 *            Starting process.
	 * @param objects
	 *            Current query collector object.
	 * @param serverProxy
	 *            Link to the BPM Server.
	 * @throws BPMProxyException
	 *             General failure.
	 */
	public static void getAncestorProcessesAndOperands(BPMObjectId id,
			BPMObjects objects, BPMProxy serverProxy) throws BPMProxyException {

		// Each pass fetches exactly one process (depth 0, no parent) and then steps to its parent.
		// Ancestors therefore cost one server round trip per level. The walk ends when a process
		// has no parent or is absent from the result.
		while (id != null) {

			QueryCriteria criteria = new QueryCriteria();
			criteria.setProcessId(id);
			criteria.setDepth(0);
			criteria.setIncludeParent(false);
			criteria.setIncludeOperands(true);
			criteria.setIncludeStatuses(true);

			// The collector returned by the proxy replaces the local one, so the lookup below
			// reads from what this call returned.
			objects = serverProxy.query(criteria, objects);

			Process p = objects.getProcess(id);
			// A process missing from the result ends the walk, so the same id is never queried
			// twice in a row.
			id = p == null ? null : p.getParent();
		}
	}

	/**
	 * Parses the XML held in the process attribute named by specsKey into beans, in document
	 * order. A "specification" child becomes an OperandContentBean and a "fieldset" child becomes
	 * a FieldSetContentBean. Other child names are ignored. An absent attribute yields an empty
	 * Vector.
	 */
	public static Vector getOperandSpecsFromMetadata(
			Process process,
			String specsKey) {

		String str_specsList = process.getAttribute(specsKey);
		Vector vList = new Vector();

		if (str_specsList == null)
			return vList;
		else {
			if (str_specsList != null) {
				XMLObject contents = new XMLObject(str_specsList);
				Element root = contents.toElement();
				Iterator itr = root.getChildren().iterator();

				while (itr.hasNext()) {
					Element elem_obj = (Element) itr.next();
					String strName = elem_obj.getName();
					if (strName.equals("specification")) {
						// "order" must be a decimal integer: Integer.valueOf throws
						// NumberFormatException when it is missing or non-numeric. A missing
						// label_path element makes the path loop throw NullPointerException.
						OperandContentBean ocb = new OperandContentBean();

						//set the order of the operandContentBean
						Integer order = Integer.valueOf(elem_obj
								.getAttributeValue("order"));
						ocb.setOrder(order.intValue());

						//gets the operand label path.
						Element label_path = elem_obj.getChild("label_path");
						String operandPath = "";
						Iterator lp = label_path.getChildren("label")
								.iterator();
						// The first label's text is dropped and the rest are joined with "/". For
						// example, labels root, a, b give "/a/b". A single label gives "", and no
						// labels give "".
						int counter = 1;
						int levelSize = label_path.getChildren("label").size();
						while (lp.hasNext()) {
							String pathTemp = "";
							Element elem_label = (Element) lp.next();
							//removes the need to reference the root attribute.
							if (counter != 1)
								pathTemp = elem_label.getText();
							if (counter == levelSize) {
								operandPath += pathTemp;
							} else {
								operandPath += (pathTemp + "/");
							}
							counter++;
						}

						ocb.setOperandLabelPath(operandPath);

						//sets the display type.
						String displayType = elem_obj
								.getChildText("displayType");
						ocb.setDisplayType(displayType);

						//sets the operand message.
						String operandMessage = elem_obj.getChildText("message");
						ocb.setMessage(operandMessage);

						vList.add(ocb);
					} else if (strName.equals("fieldset")) {
						// Processes the field set annotations.
						FieldSetContentBean fscb = new FieldSetContentBean();
						//sets the label of field set.
						String fieldSetLabel = elem_obj.getAttributeValue("name");
						fscb.setFieldSetLabel(fieldSetLabel);

						//sets the order of the field set.
						Integer order = Integer.valueOf(elem_obj.getAttributeValue("order"));
						fscb.setOrder(order.intValue());
						
						OperandListBean operandListBean = new OperandListBean();

						// Every child of a fieldset is read as an operand spec whatever its
						// element name, so each one needs "order" and "label_path".
						Iterator itr2 = elem_obj.getChildren().iterator();
						while (itr2.hasNext()) {
							OperandContentBean ocb = new OperandContentBean();
							Element elem_obj2 = (Element) itr2.next();
							//set the order of the operandContentBean
							Integer order2 = Integer.valueOf(elem_obj2
									.getAttributeValue("order"));
							ocb.setOrder(order2.intValue());

							//gets the operand label path.
							Element label_path = elem_obj2.getChild("label_path");
							String operandPath = "";
							Iterator lp = label_path.getChildren("label")
									.iterator();
							// Same path rule as for a top-level specification: first label
							// dropped, labels root, a, b give "/a/b".
							int counter = 1;
							int levelSize = label_path.getChildren("label").size();
							while (lp.hasNext()) {
								String pathTemp = "";
								Element elem_label = (Element) lp.next();
								//removes the need to reference the root attribute.
								if (counter != 1)
									pathTemp = elem_label.getText();
								if (counter == levelSize) {
									operandPath += pathTemp;
								} else {
									operandPath += (pathTemp + "/");
								}
								counter++;
							}

							ocb.setOperandLabelPath(operandPath);

							//sets the display type.
							String displayType = elem_obj2
									.getChildText("displayType");
							ocb.setDisplayType(displayType);

							//sets the operand message.
							String operandMessage = elem_obj2
									.getChildText("message");
							ocb.setMessage(operandMessage);

							operandListBean.addOperand(ocb);
						}
						fscb.setOperandListBean(operandListBean);
					
						vList.add(fscb);
					}
				}
			}
		}

		return vList;
	}

	/**
	 * The following methods (isTransferee(), isTransferor(), isDelegatee() and
	 * isDelegator()) are helper methods to decide whether or not the user holds
	 * the matching participant role in the process ACL. Transferee and
	 * delegatee checks also accept an initiative participant.
	 */
	public static boolean isTransferee(Process process, String user) {
		// An initiative participant also counts as transferee. The same holds for delegatee below,
		// but not for transferor or delegator.
		ACE aceTransferee = new ACE(3, user,
				"Transferee Participant");
		ACE aceParticipant = new ACE(3, user,
				"Initiative Participant");
		ACL acl = process.getACL();
		if (acl.hasACE(aceTransferee)) {
			return true;
		}
		if (acl.hasACE(aceParticipant)) {
			return true;
		}
		return false;
	}

	public static boolean isTransferor(Process process, String user) {
		ACE acetransferrer = new ACE(3, user,
				"Transferor Participant");
		ACL acl = process.getACL();
		if (acl.hasACE(acetransferrer)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDelegatee(Process process, String user) {
		ACE aceDelegatee = new ACE(3, user, "Delegatee Participant");
		ACE aceParticipant = new ACE(3, user,
				"Initiative Participant");
		ACL acl = process.getACL();
		if (acl.hasACE(aceDelegatee)) {
			return true;
		}
		if (acl.hasACE(aceParticipant)) {
			return true;
		}
		return false;
	}

	public static boolean isDelegator(Process process, String user) {
		ACE aceDelegator = new ACE(3, user, "Delegator Participant");
		ACL acl = process.getACL();
		if (acl.hasACE(aceDelegator)) {
			return true;
		} else {
			return false;
		}
	}
}
