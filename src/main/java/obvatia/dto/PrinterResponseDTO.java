/*
 * The reply every shown print controller returns: an ErrorCode telling how the request ended plus
 * a free-text detail message. Controllers build it with the two-argument constructor when a check
 * fails, and Jackson can fill it through the no-argument constructor and setters.
 */
package obvatia.dto;

import java.io.Serializable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize(as=PrinterResponseDTO.class)
@JsonSerialize(as=PrinterResponseDTO.class)
public class PrinterResponseDTO implements Serializable {
    /**
     * Jackson writes enum constants by name by default, so renaming one changes the JSON clients
     * receive. Of these constants, the shown controllers use only INVALID_BUNDLE_STICKER_ID.
     */
    public enum ErrorCode {

        OK,
        PRINTED,
        INVALIDNOTENR,
        INVALIDWONR,

        INVALIDCDNNR,
        INVALIDMSLNR,
        NOTENRNOTFOUND,
        INVALIDBUCODE,
        NOFPCFOUND,
        FAILEDGETNRCONTAINERS,
        NOLANGUAGE,
        APPSRVNOTFOUND,
        DBCONNECTIONCLOSE,
        UNAUTHORIZED,
        FAILEDCLUSTER,
        FAILEDREPORTSRV,
        RESOURCENOTFOUND,
        CANNOTCONNECTWEBSRV,
        TIMEOUT,
        PRINTABORT,
        PRINTERNOTFOUND,
        OTHERERROR,

        FAILEDTOGETLABELFILE,
        WONRNOTFOUND,
        CDNNOTFOUND,
        NOTIMPLEMENTED,
        INVALID_BUNDLE_STICKER_ID,
        INVALID_BUNDLE_STICKER_ERROR_CODE,
        INVALID_CONTAINER_ID,
        INVALID_ROUTE_CONTROL_ID,
        INVALID_WEIGHING_TRANSACTION_ID;

    }

    /**
     * Starts as the empty string, so the no-argument and one-argument constructors leave a
     * non-null message; only the two-argument constructor or the setter can make it null.
     */
    private String detailMessage="";
    /**
     * Has no default: after the no-argument constructor it stays null until setErrorCode is
     * called.
     */
    private ErrorCode errorCode;

    public PrinterResponseDTO() {}

    public PrinterResponseDTO(ErrorCode errorCode) {
        this.errorCode=errorCode;
    }

    public PrinterResponseDTO(ErrorCode errorCode, String detailMessage) {
        this.errorCode = errorCode;
        this.detailMessage= detailMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode=errorCode;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }


    @Override
    public String toString() {
        return "DTOPDAResponse [errorCode = "+this.errorCode + ", detailMessage = "+this.detailMessage+"]";
    }


}
