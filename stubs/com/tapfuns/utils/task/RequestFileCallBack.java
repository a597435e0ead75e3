/*
 * Stand-in for the wallet maker's download library: the callback with the saved file.
 */
package com.tapfuns.utils.task;

import java.io.File;

public interface RequestFileCallBack {
    void getRequestResult(File file);
}
