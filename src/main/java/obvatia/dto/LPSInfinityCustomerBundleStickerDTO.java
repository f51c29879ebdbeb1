/*
 * Carries the JSON body of an Infinity customer bundle-sticker request.
 * InfinityCustomerBundleStickerController passes dialogCode and wsCode on to printReport and
 * checks and displays uniqueBundleID.
 */
package obvatia.dto;

import java.io.Serializable;

public class LPSInfinityCustomerBundleStickerDTO implements Serializable {

    private String dialogCode;
    /**
     * A primitive long defaulting to 0, so an omitted ID is caught by the controller's
     * greater-than-zero check.
     */
    private long uniqueBundleID;
    /**
     * A plain string, distinct from the ErrorCode enum in PrinterResponseDTO.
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
