/*
 * Pairs a response code with a message; only code 0 counts as success, so any other code, from the
 * service or from IabHelper, is a failure.
 */
package sdk.tfun.com.shwebview.google.util;

/**
 * 一次 google 内购操作的结果，response 为 0 表示成功
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
