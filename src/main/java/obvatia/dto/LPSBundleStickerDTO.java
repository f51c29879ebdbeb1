/*
 * Carries the JSON body of a bundle-sticker print request. BundleStickerPrintJobController reads
 * dialogCode and wsCode to pass to printReport, and uniqueBundleID both to validate the request
 * and to name the queue entry.
 */
package obvatia.dto;

import java.io.Serializable;

public class LPSBundleStickerDTO implements Serializable {

    private String dialogCode;
    /**
     * A primitive long, so when the JSON omits it the value stays 0 and the controller's
     * greater-than-zero check fails.
     */
    private long uniqueBundleID;
    /**
     * A plain string, separate from the ErrorCode enum carried by PrinterResponseDTO.
     */
    private String errorCode;
    private String sysUser;
    private String buCode;
    private String wsCode;

    public String getDialogCode() {
        return dialogCode;
    }

    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public long getUniqueBundleID() {
        return uniqueBundleID;
    }

    public void setUniqueBundleID(long uniqueBundleID) {
        this.uniqueBundleID = uniqueBundleID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getSysUser() {
        return sysUser;
    }

    public void setSysUser(String sysUser) {
        this.sysUser = sysUser;
    }

    public String getBuCode() {
        return buCode;
    }

    public void setBuCode(String buCode) {
        this.buCode = buCode;
    }

    public String getWsCode() {
        return wsCode;
    }

    public void setWsCode(String wsCode) {
        this.wsCode = wsCode;
    }
}
