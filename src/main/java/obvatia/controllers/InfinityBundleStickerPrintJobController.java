/*
 * Accepts a JSON Infinity bundle-sticker request on POST /InfinityBundleStickerPrintJob and passes
 * it to the inherited printReport with the INFINITY_BUNDLE_STICKER name and the request's dialog
 * and ws codes. The overrides check that the unique bundle ID is positive, point at the Infinity
 * sticker PDF endpoint and build the queue name from the ID.
 */
package obvatia.controllers;

import obvatia.constants.ReportConfig;
import obvatia.dto.LPSInfinityBundleStickerDTO;
import obvatia.dto.PrinterResponseDTO;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InfinityBundleStickerPrintJobController extends RestServicesController {

    @PostMapping(value = "/InfinityBundleStickerPrintJob", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody PrinterResponseDTO doPrintInfinityBundleSticker(@RequestBody LPSInfinityBundleStickerDTO dto) {
        return printReport(dto, ReportConfig.INFINITY_BUNDLE_STICKER.getReportName(), dto.getDialogCode(), dto.getWsCode());
    }

    @Override
    protected PrinterResponseDTO validateReportSpecifics(Object object) {
        // The cast requires an LPSInfinityBundleStickerDTO; any other type raises
        // ClassCastException.
        final long uniqueBundleID = ((LPSInfinityBundleStickerDTO) object).getUniqueBundleID();
        // Zero fails too, so a missing ID, which stays 0, is rejected. The error code is the same
        // one the plain bundle sticker uses, so only the message text tells the two apart.
        if (uniqueBundleID <= 0L) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,
                    "Unique Bundle ID for bundle sticker should be greater than 0. Actual value: " + uniqueBundleID);
        }

        // Null means the ID passed and no report-specific error applies.
        return null;
    }

    @Override
    protected String getRestURL() {
        return ReportConfig.INFINITY_BUNDLE_STICKER.getRestEndpoint();
    }

    @Override
    protected String getNameToDisplayInPrinterQueue(Object object) {
        // For bundle ID 42 this gives InfinityUniqueBundleSticker_42.
        return ReportConfig.INFINITY_BUNDLE_STICKER.getReportName() + "_" + ((LPSInfinityBundleStickerDTO) object).getUniqueBundleID();
    }
}
