/*
 * Runs one print job in a fixed order that subclasses fill in: their validation, then the form
 * print configuration lookup on the application server, then the local printer lookup, then the
 * PDF fetch and the printing. Within the try, each failing step ends the job with a
 * PrinterResponseDTO naming the cause, so later steps, including the report render on the
 * application server, do not run. Both server calls go through CommunicationService to the base
 * URL that Authenticator gives.
 */
package obvatia.controllers;

import obvatia.ApplicationProperties;
import obvatia.authentication.Authenticator;
import obvatia.dto.DTOFormPrintConfiguration;
import obvatia.dto.DTOList;
import obvatia.dto.PrinterResponseDTO;
import obvatia.dto.PrinterResponseDTO.ErrorCode;
import obvatia.http.CommunicationService;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Prints a report for a client device: asks the application server which printer the
 * workstation's dialog uses for the report, fetches the report's PDF and prints it there.
 */
public abstract class RestServicesController {

    private static final Logger logger = LogManager.getLogger();

    @Autowired
    private ApplicationProperties property;
    @Autowired
    private Authenticator authenticator;
    @Autowired
    private CommunicationService communicationService;

    /**
     * @return an answer for the client when the request cannot be printed, or null
     */
    protected abstract PrinterResponseDTO validateReportSpecifics(Object object);

    /**
     * @return the application server's path that renders the report
     */
    protected abstract String getRestURL();

    /**
     * The name is also used in the log line after printing.
     */
    protected abstract String getNameToDisplayInPrinterQueue(Object object);

    protected PrinterResponseDTO printReport(Object dto, String reportName, String dialogCode, String wsCode) {
        // This runs before the try, so an exception thrown by a subclass's check is not turned
        // into an answer but passes to the caller.
        PrinterResponseDTO invalid = validateReportSpecifics(dto);
        if (invalid != null) {
            return invalid;
        }
        try {
            // The local print server code, the workstation, the dialog and the report together
            // select the configurations, which come back as a DTOList.
            String url = authenticator.getURL() + "/printing/getFormPrintConfigurations?lpsCode=" + property.localPrintServerCode
                    + "&wsCode=" + wsCode + "&dialogCode=" + dialogCode + "&reportName=" + reportName;
            DTOList configurations = communicationService.invoke(url, HttpMethod.GET, null, DTOList.class).getBody();
            // An empty body and a null list both count as no configuration.
            List<DTOFormPrintConfiguration> list = configurations == null ? List.of() : configurations.getListFormPrintConfiguration();
            if (list == null || list.isEmpty()) {
                return new PrinterResponseDTO(ErrorCode.NOFPCFOUND, "No form print configuration for workstation " + wsCode
                        + ", dialog " + dialogCode + " and report " + reportName);
            }

            // When several configurations match, only the first one's printer is used.
            String printerName = list.get(0).getPrinterName();
            // Looks through every print service the JVM knows and matches the name exactly, case
            // included, so "Label1" does not find "label1".
            PrintService printService = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                    .filter(service -> service.getName().equals(printerName))
                    .findFirst()
                    .orElse(null);
            // This check comes before the PDF fetch, so a missing printer costs no report render.
            if (printService == null) {
                return new PrinterResponseDTO(ErrorCode.PRINTERNOTFOUND, "Printer not found: " + printerName);
            }

            // dto goes as the request body to the subclass's report path, and the answer's bytes
            // are the PDF.
            byte[] pdf = communicationService.invoke(authenticator.getURL() + getRestURL(), HttpMethod.POST, dto, byte[].class).getBody();
            String jobName = getNameToDisplayInPrinterQueue(dto);
            // try-with-resources closes the document once print returns, and also when printing
            // throws.
            try (PDDocument document = Loader.loadPDF(pdf)) {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setJobName(jobName);
                printerJob.setPrintService(printService);
                printerJob.setPageable(new PDFPageable(document));
                printerJob.print();
            }
            logger.info("{} printed on {}", jobName, printerName);
            return new PrinterResponseDTO(ErrorCode.PRINTED);
        } catch (ResourceAccessException e) {
            // ResourceAccessException wraps I/O failures of the HTTP call. A
            // SocketTimeoutException cause gives TIMEOUT; any other cause, such as a refused
            // connection, gives CANNOTCONNECTWEBSRV.
            return failure(e.getCause() instanceof SocketTimeoutException ? ErrorCode.TIMEOUT : ErrorCode.CANNOTCONNECTWEBSRV, e);
        } catch (HttpClientErrorException.Unauthorized e) {
            // This catch must come before the HttpStatusCodeException catch, which names its
            // superclass. PrintJobTest expects this code when the login after a 401 fails as well.
            return failure(ErrorCode.UNAUTHORIZED, e);
        } catch (HttpStatusCodeException | IOException e) {
            // The application server failed to answer with a report, or what it sent is no PDF.
            return failure(ErrorCode.FAILEDREPORTSRV, e);
        } catch (PrinterException e) {
            return failure(ErrorCode.PRINTABORT, e);
        } catch (Exception e) {
            // Catches everything else, such as a RuntimeException from a subclass's
            // getNameToDisplayInPrinterQueue, as OTHERERROR.
            return failure(ErrorCode.OTHERERROR, e);
        }
    }

    private PrinterResponseDTO failure(ErrorCode errorCode, Exception e) {
        // Log4j takes the trailing exception as the throwable, so the stack trace is logged even
        // though the message has one placeholder. The client gets only the exception's message,
        // which may be null.
        logger.error("Print job failed: {}", errorCode, e);
        return new PrinterResponseDTO(errorCode, e.getMessage());
    }
}
