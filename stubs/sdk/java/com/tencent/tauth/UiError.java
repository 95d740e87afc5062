// Stand-in for com.tencent.tauth.UiError of the QQ open SDK (Tencent), which no registry serves.
package com.tencent.tauth;

/**
 * An error reported to an {@link IUiListener}: a code, a message and a detail.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage + ", errorDetail: " + errorDetail;
    }
}
