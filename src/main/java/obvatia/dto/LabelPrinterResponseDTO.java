/*
 * Extends the printer response with a label file's content held as a string, a label printer path
 * and a file name, so one reply can carry the label beside the error code and message. The three
 * added fields are reached only through their getters and setters.
 */
package obvatia.dto;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Pinning both directions to this class makes Jackson handle the subtype with its three extra
 * fields, rather than the type named on PrinterResponseDTO's annotations.
 */
@JsonDeserialize(as=LabelPrinterResponseDTO.class)
@JsonSerialize(as=LabelPrinterResponseDTO.class)
public class LabelPrinterResponseDTO extends PrinterResponseDTO{

    private String fileContentString;

    private String labelPrinterPath;

    private String fileName;


    // Getters and Setters
    public String getFileContentString() {
        return fileContentString;
    }

    public void setFileContentString(String fileContentString) {
        this.fileContentString = fileContentString;
    }
    public String getLabelPrinterPath() {
        return labelPrinterPath;
    }

    public void setLabelPrinterPath(String labelPrinterPath) {
        this.labelPrinterPath = labelPrinterPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }



    @Override
    public String toString() {
        // Lists only the three label fields; the inherited error code and detail message are left
        // out of this string.
        return "LabelPrintResponseDTO [fileContentString=" + fileContentString + ", labelPrinterPath=" + labelPrinterPath + ", fileName="
                + fileName + "]";
    }

}
