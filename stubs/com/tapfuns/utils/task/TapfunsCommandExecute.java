/*
 * Stand-in for the wallet maker's download library. Downloads a file with OkHttp to
 * <external storage>/googleWallet/<name>.apk and calls back on the main thread with it.
 */
package com.tapfuns.utils.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TapfunsCommandExecute {
    private static final TapfunsCommandExecute INSTANCE = new TapfunsCommandExecute();
    private final OkHttpClient client = new OkHttpClient();

    public static TapfunsCommandExecute getInstance() {
        return INSTANCE;
    }

    public void executeDownload(Context context, String url, String name, final RequestFileCallBack callBack) {
        final File file = new File(Environment.getExternalStorageDirectory(), "googleWallet/" + name + ".apk");
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TapfunsCommandExecute", "download failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("TapfunsCommandExecute", "download failed: status " + response.code());
                    response.close();
                    return;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> callBack.getRequestResult(file));
            }
        });
    }
}
