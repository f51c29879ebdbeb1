/*
 * Accepts a JSON Infinity customer bundle-sticker request and passes it to the inherited
 * printReport with the INFINITY_CUSTOMER_BUNDLE_STICKER name and the request's dialog and ws
 * codes. The overrides reject a non-positive unique bundle ID, name the customer sticker PDF
 * endpoint and build the queue name from the ID.
 */
package obvatia.controllers;

import obvatia.constants.ReportConfig;
import obvatia.dto.LPSInfinityCustomerBundleStickerDTO;
import obvatia.dto.PrinterResponseDTO;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InfinityCustomerBundleStickerController extends RestServicesController {

    /**
     * The mapped path ends in PrintJob although the class name does not; clients must use the path
     * as written here.
     */
    @PostMapping(value = "/InfinityCustomerBundleStickerPrintJob", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody PrinterResponseDTO doPrintInfinityCustomerBundleSticker(@RequestBody LPSInfinityCustomerBundleStickerDTO dto) {
        return printReport(dto, ReportConfig.INFINITY_CUSTOMER_BUNDLE_STICKER.getReportName(), dto.getDialogCode(), dto.getWsCode());
    }

    @Override
    protected PrinterResponseDTO validateReportSpecifics(Object object) {
        // The cast requires an LPSInfinityCustomerBundleStickerDTO; any other type raises
        // ClassCastException.
        final long uniqueBundleID = ((LPSInfinityCustomerBundleStickerDTO) object).getUniqueBundleID();
        // Zero counts as invalid, so an omitted ID, left at 0, returns INVALID_BUNDLE_STICKER_ID,
        // the same code as the other two sticker controllers.
        if (uniqueBundleID <= 0L) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,
                    "Unique Bundle ID for customer bundle sticker should be greater than 0. Actual value: " + uniqueBundleID);
        }

        // Null means no report-specific error.
        return null;
    }

    @Override
    protected String getRestURL() {
        return ReportConfig.INFINITY_CUSTOMER_BUNDLE_STICKER.getRestEndpoint();
    }

    @Override
    protected String getNameToDisplayInPrinterQueue(Object object) {
        // For bundle ID 42 this gives InfinityCustomerBundleSticker_42.
        return ReportConfig.INFINITY_CUSTOMER_BUNDLE_STICKER.getReportName() + "_" +
                ((LPSInfinityCustomerBundleStickerDTO) object).getUniqueBundleID();
    }
}
