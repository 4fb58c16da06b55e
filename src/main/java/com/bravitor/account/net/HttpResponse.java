/*
 * Sends a form-encoded POST whose body is params in UTF-8, on a new thread for each call, and
 * reports back through HttpResponseHandler. onStart runs on the caller's thread before the worker
 * starts. onSuccess or onFailure is then posted to the main looper, so it runs on the main thread.
 * Only a 200 response yields a body, and its lines are joined without their line breaks.
 */
package com.bravitor.account.net;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 表单POST请求：在子线程发送，结果回到主线程
 */
public class HttpResponse {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void sendHttpRequest(final String url, final String params, final HttpResponseHandler handler) {
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at REQUEST_FAILED, so a failure before getResponseCode reports 1002; a
                // non-200 status such as 404 is passed to onFailure as it is, so errorNo can be an
                // HTTP status or an ErrorCode value.
                int status = ErrorCode.REQUEST_FAILED;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(8000);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(params.getBytes("UTF-8"));
                    out.close();
                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        body = response.toString();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Overrides any status already read: a 200 whose body read then throws still
                    // reports 1002, and body stays null because it is assigned only after the read
                    // completes.
                    status = ErrorCode.REQUEST_FAILED;
                }
                final int errorNo = status;
                final String content = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success depends on a non-null body, not on the status, so an empty 200
                        // response arrives as onSuccess("").
                        if (content != null) {
                            handler.onSuccess(content);
                        } else {
                            handler.onFailure(errorNo);
                        }
                    }
                });
            }
        }).start();
    }
}
