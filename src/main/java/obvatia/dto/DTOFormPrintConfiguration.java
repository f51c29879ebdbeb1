package obvatia.dto;

/**
 * One form print configuration of the application server: the printer that a report of a
 * workstation's dialog goes to.
 */
public class DTOFormPrintConfiguration {

    private String printerName;

    public String getPrinterName() {
        return printerName;
    }
}
