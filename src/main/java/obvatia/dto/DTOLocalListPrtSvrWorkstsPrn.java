/*
 * Carries a list of local print server workstation printer items as one bean property, starting as
 * an empty list.
 */
package obvatia.dto;

import java.util.ArrayList;
import java.util.List;

public class DTOLocalListPrtSvrWorkstsPrn {
	private List<DTOLocalPrtSvrWorkstsPrnItem> lstLocalPrtSvrWorkstationPrinter = new ArrayList<>();

	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in this object.
	 */
	public List<DTOLocalPrtSvrWorkstsPrnItem> getLstLocalPrtSvrWorkstationPrinter() {
		return lstLocalPrtSvrWorkstationPrinter;
	}

	public void setLstLocalPrtSvrWorkstationPrinter(
			List<DTOLocalPrtSvrWorkstsPrnItem> lstLocalPrtSvrWorkstationPrinter) {
		this.lstLocalPrtSvrWorkstationPrinter = lstLocalPrtSvrWorkstationPrinter;
	}
}
