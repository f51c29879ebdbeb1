/*
 * Maps each printable report type to the name shown in the printing queue and the REST path of the
 * service that renders its PDF. Each controller picks one constant and reads both values from it
 * through the two getters. Several constants share one endpoint, so a constant fixes the queue
 * name but not always a distinct service.
 */
package obvatia.constants;

public enum ReportConfig {
    /**
     * DELIVERY_NOTE, PARKED_NOTE and PACKING_NOTE all call /printing/getPackingNotePDF, so they
     * differ only in the report name passed along and shown in the queue.
     */
    DELIVERY_NOTE("DeliveryNote", "/printing/getPackingNotePDF"),
    MAT_SHIPMENT_LIST("MatShipmentList", "/printing/getMatShipmentListPDF"),
    PARKED_NOTE("ParkedNote", "/printing/getPackingNotePDF"),
    WORKORDER("WorkOrder", "/printing/getWorkOrderPDF"),
    CLIENT_DELIVERY_NOTE("ClientDeliveryNote", "/printing/getCdnPDF"),
    CONTAINER_STICKER("ContainerSticker", "/printing/getContainerStickerPDF"),
    CONSIGNMENT_NOTE("ConsignmentNote", "/printing/getConsignmentNotePDF"),    
    /**
     * The display name does not follow the constant name here: BUNDLE_STICKER yields
     * UniqueBundleSticker, which BundleStickerPrintJobController puts in front of the bundle ID.
     */
    BUNDLE_STICKER("UniqueBundleSticker", "/printing/getBundleStickerPDF"),
    /**
     * CORRECTION_NOTE likewise displays as CorrectionTicket, not CorrectionNote.
     */
    CORRECTION_NOTE("CorrectionTicket", "/printing/getCorrectionNotePDF"),
    BUFFER_CONTAINER_CONTENT("BufferContainerContent","/printing/getBufferContainerContentPDF"),
    PACKING_NOTE("PackingNote","/printing/getPackingNotePDF"),
    BILL_OF_LADING("BillOfLading","/printing/getBillOfLadingPDF"),
    SOIL_RECEPTION_TICKET("SoilReceptionTicket","/printing/getSoilReceptionTicketPDF"),
    TEST_REPORT_FOR_LPS("TestReportForLPS", "/printing/getTestReportForLPSPDF"),
    ECA_PACKING_NOTE("ECAPackingNote", "/printing/getECAPackingNotePDF"),
    CLEAN_RETURN_TICKET("CleanReturnTicket", "/printing/getCleanReturnTicketPDF"),
    CONTAINER_LABEL("ContainerLabel", "/printing/getContainerLabelPDF"),
    INFINITY_BUNDLE_STICKER("InfinityUniqueBundleSticker", "/printing/getInfinityBundleStickerPDF"),
    INFINITY_CUSTOMER_BUNDLE_STICKER("InfinityCustomerBundleSticker", "/printing/getInfinityCustomerBundleStickerPDF");

    /**
     * Assigned only in the constructor and no setter exists, so each constant keeps its name and
     * endpoint pair for the life of the program.
     */
    private String reportName;
    private String restEndpoint;

    ReportConfig(final String reportName, String restEndpoint) {
        this.reportName = reportName;
        this.restEndpoint = restEndpoint;
    }

    /**
     * @return The report name to be displayed on the printing queue
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @return The Endpoint to call the corresponding REST Service for printing the file
     */
    public String getRestEndpoint() {
        return restEndpoint;
    }
}
