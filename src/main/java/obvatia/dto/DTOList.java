/*
 * Wraps a list of form print configuration DTOs in one bean property that starts as an empty list.
 */
package obvatia.dto;

import java.util.ArrayList;
import java.util.List;

public class DTOList {
        private List<DTOFormPrintConfiguration> listFormPrintConfiguration = new ArrayList<>();
        
		public List<DTOFormPrintConfiguration> getListFormPrintConfiguration() {
			return listFormPrintConfiguration;
		}
		/**
		 * Stores the given reference as it is, so passing null replaces the empty list.
		 */
		public void setListFormPrintConfiguration(List<DTOFormPrintConfiguration> listFormPrintConfiguration) {
			this.listFormPrintConfiguration = listFormPrintConfiguration;
		}
	}
