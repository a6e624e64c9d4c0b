/*
 * Performs blocking HTTP GET and JSON POST calls and turns the outcome into an integer status. The
 * status is 0 when a 200 reply carried a non-empty body, otherwise one of the
 * Constant.HttpRequestException codes. Both request and post send a gzip Accept-Encoding header
 * and a User-Agent taken from DataRequestManager.UA, falling back to "market". Each runs on a
 * fresh DefaultHttpClient and hands a 200 response to getTextDataFromGZIP, which sniffs the first
 * two bytes to decide whether to inflate before decoding text. The decoded body is appended to the
 * caller's StringBuffer, and the client's connection manager is shut down after every call, so no
 * connection state survives between calls.
 */
package com.torvatix.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import com.torvatix.utils.Constant;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpRequestManager {
    private static final String TAG = "HttpRequestManager";

    // 获取数据
    public int request(final String url, final StringBuffer buffer,
            HashMap<String, String> params) {
        // Zero is the success value; every switch branch and every catch below overwrites it.
        int statusCode = 0;

        // An empty or null url fails at once, before any client exists, so nothing needs shutting
        // down.
        if (TextUtils.isEmpty(url)) {
            return Constant.HttpRequestException.FAILURE_EXCEPTION;
        }

        HttpClient httpClient = null;
        try {
            String uri = url;
            // Builds the query string in HashMap iteration order, so parameter order is not fixed.
            // Entries with a null or empty value are dropped, and values are URL-encoded as UTF-8
            // while keys are used as given. Example: {a="1 2", b=""} gives url?a=1+2&, which is
            // then trimmed to url?a=1+2.
            if (params != null && !params.isEmpty()) {
                String uriPostfix = "?";
                Set<String> set = params.keySet();
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (!TextUtils.isEmpty(params.get(key))) {
                        uriPostfix += key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&";
                    }
                }
                uri += uriPostfix;

                // Drops the separator left after the last kept pair; if every value was empty,
                // only the "?" was added and it stays on the uri.
                if (uri.endsWith("&")) {
                    uri = uri.substring(0, uri.length() - 1);
                }
            }

            HttpGet httpGet = new HttpGet(uri);
            // 接受GZIP数据压缩
            httpGet.addHeader("Accept-Encoding", "gzip");
            // 设置用户代理
            if (!TextUtils.isEmpty(DataRequestManager.UA)) {
                httpGet.addHeader("User-Agent", DataRequestManager.UA);
            } else {
                // 设置默认的用户代理
                httpGet.addHeader("User-Agent", "market");
            }
            // A new client per call; the finally block shuts down its connection manager,
            // releasing the connection whichever branch was taken.
            httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusline_code = statusLine.getStatusCode();
            switch (statusline_code) {
                // Only a 200 with a non-empty decoded body counts as success and touches the
                // buffer, which is appended to and never cleared, so a reused buffer keeps earlier
                // text.
                case HttpStatus.SC_OK:
                    String data = "";
                    // 数据解压
                    data = getTextDataFromGZIP(httpResponse);
                    if (!TextUtils.isEmpty(data)) {
                        if(buffer != null) {
                            buffer.append(data);
                        }
                        statusCode = 0;
                    } else {
                        statusCode = Constant.HttpRequestException.FAILURE_HTTP_DATA_ERROR;
                    }
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_404;
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_500;
                    break;
                // Any other status, including other 2xx codes, maps to one generic code.
                default:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_DEFAULT_CODE;
                    break;
            }
        } catch (IOException e) {
            // Connection and protocol failures from execute land here; read errors inside
            // getTextDataFromGZIP are caught there and surface as an empty body instead.
            statusCode = Constant.HttpRequestException.FAILURE_IO_EXCEPTION;
            e.printStackTrace();
        } catch (Exception e) {
            // Runtime failures, such as an invalid uri rejected by HttpGet, map to the generic
            // code.
            statusCode = Constant.HttpRequestException.FAILURE_EXCEPTION;
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                // 底层连接关闭
                httpClient.getConnectionManager().shutdown();
            }
        }
        return statusCode;
    }

    // Post方式发送数据
    public int post(final String url, final StringBuffer buffer, String strEntiry) {
        // Unlike request, post starts from the generic failure code, which is what an empty url
        // returns.
        int statusCode = Constant.HttpRequestException.FAILURE_EXCEPTION;

        if (TextUtils.isEmpty(url)) {
            return statusCode;
        }

        HttpClient httpClient = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            // 接受GZIP数据压缩
            httpPost.addHeader("Accept-Encoding", "gzip");

            // 设置用户代理
            if (!TextUtils.isEmpty(DataRequestManager.UA)) {
                httpPost.addHeader("User-Agent", DataRequestManager.UA);
            } else {
                // 设置默认的用户代理
                httpPost.addHeader("User-Agent", "market");
            }
            // 设置数据传输格式为json
            httpPost.addHeader("Content-Type", "application/json");

            // The entity string is sent UTF-8 encoded under the JSON content type set above.
            StringEntity entity = new StringEntity(strEntiry, HTTP.UTF_8);
            httpPost.setEntity(entity);
            // 初始化HttpClient对象
            httpClient = new DefaultHttpClient();
            // 执行Post请求
            HttpResponse httpResponse = httpClient.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusline_code = statusLine.getStatusCode();
            switch (statusline_code) {
                case HttpStatus.SC_OK:
                    String data = "";
                    // 数据解压
                    data = getTextDataFromGZIP(httpResponse);
                    if (!TextUtils.isEmpty(data)) {
                        if(buffer != null) {
                            buffer.append(data);
                        }
                        statusCode = 0;
                    } else {
                        statusCode = Constant.HttpRequestException.FAILURE_HTTP_DATA_ERROR;
                    }
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_404;
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_500;
                    break;
                default:
                    statusCode = Constant.HttpRequestException.FAILURE_RESPONSE_DEFAULT_CODE;
                    break;
            }
        } catch (IOException e) {
            // Unlike request, post records the failure code without printing the stack trace.
            statusCode = Constant.HttpRequestException.FAILURE_IO_EXCEPTION;
        } catch (Exception e) {
            statusCode = Constant.HttpRequestException.FAILURE_EXCEPTION;
        } finally {
            if (httpClient != null) {
                // 底层连接关闭
                httpClient.getConnectionManager().shutdown();
            }
        }
        return statusCode;
    }

    // Http数据解压
    private String getTextDataFromGZIP(HttpResponse response) {
        // Initial capacity only; the buffer grows for larger bodies.
        StringBuffer str = new StringBuffer(1024 * 10);
        InputStream is = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        try {
            is = response.getEntity().getContent();
            bis = new BufferedInputStream(is);
             // Marks the start so the two sniffed bytes can be pushed back with reset, leaving the
             // whole stream for the decoder.
             bis.mark(2);
             // 判断是否是"GZIP"协议数据
             byte[] header = new byte[2];
             int result = bis.read(header);
             // reset输入流到开始位置
             bis.reset();
             // 判断是否是GZIP格式
             int headerData = getShort(header);
             // 0x1f8b is the gzip magic number, checked whatever the response headers say.
             // Example: bytes 1f 8b give (0x1f << 8) | 0x8b = 0x1f8b. An empty body (result -1)
             // falls through to plain reading, and so does a one-byte body, whose second header
             // byte stays 0 and yields 0x1f00.
             if (result != -1 && headerData == 0x1f8b) {
             is = new GZIPInputStream(bis);
             } else {
             is = bis;
             }
            // Text is always decoded as UTF-8, whatever charset the response declares.
            isr = new InputStreamReader(is, HTTP.UTF_8);
            char[] data = new char[1024 * 5];
            int size = -1;
            // Reads up to 5K chars at a time until read returns -1 at end of stream.
            while ((size = isr.read(data)) > 0) {
                str.append(data, 0, size);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            // A body cut short is no reply: the callers then get 102.
            str.setLength(0);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        return str.toString();
    }

    // 返回short型整数(2个字节)
    private int getShort(byte[] data) {
        // The high byte is not masked, so a negative first byte yields a negative result; that can
        // never equal 0x1f8b, which is all the caller checks.
        return (data[0] << 8) | (data[1] & 0xff);
    }
}
