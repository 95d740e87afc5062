// Stand-in for com.tencent.tauth.IUiListener of the QQ open SDK (Tencent), which no registry serves.
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ SDK call: a JSON answer, an error or a cancel.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
