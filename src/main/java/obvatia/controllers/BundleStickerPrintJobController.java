/*
 * Accepts a JSON bundle-sticker request on POST /BundleStickerPrintJob and hands it to the
 * inherited printReport with the BUNDLE_STICKER display name and the request's dialog and ws
 * codes. The three overrides supply what is specific to this sticker: a check that the bundle ID
 * is positive, the REST path of the PDF service, and the queue name built from the ID.
 */
package obvatia.controllers;

import obvatia.constants.ReportConfig;
import obvatia.dto.LPSBundleStickerDTO;
import obvatia.dto.PrinterResponseDTO;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BundleStickerPrintJobController extends RestServicesController {
    @PostMapping(value = "/BundleStickerPrintJob", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody PrinterResponseDTO doPrintBundleSticker(@RequestBody LPSBundleStickerDTO dto)
    {
        return printReport(dto, ReportConfig.BUNDLE_STICKER.getReportName(), dto.getDialogCode(), dto.getWsCode());
    }

    @Override
    protected PrinterResponseDTO validateReportSpecifics(Object object) {
        // The cast requires an LPSBundleStickerDTO; any other object type raises
        // ClassCastException.
        final long uniqueBundleID=((LPSBundleStickerDTO) object).getUniqueBundleID();

        // Zero is rejected as well as negatives, so a request that omits uniqueBundleID, leaving
        // the primitive at 0, gets INVALID_BUNDLE_STICKER_ID.
        if(uniqueBundleID<=0L)
        {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,"Bundle Sticker ID should be greater than 0. Actual value: "+uniqueBundleID);
        }

        // Null means no report-specific error was found for this request.
        return null;
    }

    @Override
    protected String getRestURL() {
        return ReportConfig.BUNDLE_STICKER.getRestEndpoint();
    }

    @Override
    protected String getNameToDisplayInPrinterQueue(Object object) {
        // For bundle ID 42 this gives UniqueBundleSticker_42.
        return ReportConfig.BUNDLE_STICKER.getReportName()+"_"+((LPSBundleStickerDTO)object).getUniqueBundleID();
    }
}
