/*
 * Sends a POST whose body is a multipart entity and delivers the decoded reply text to a listener.
 * The entity is built once in the constructor, so getBodyContentType and getBody read the same
 * boundary. Volley calls those two for the request, then parseNetworkResponse off the main thread
 * and deliverResponse on it.
 */
package obronor.com.server;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

// A Volley POST whose body is the multipart entity DoServerUrl builds; the reply is a String.
public class MultipartRequest extends Request<String> {
    private final HttpEntity entity;
    private final Response.Listener<String> listener;

    public MultipartRequest(String url, MultipartEntityBuilder builder, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.entity = builder.build();
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        // This value carries the multipart boundary, which must match the one written into the
        // body.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            entity.writeTo(out);
        } catch (IOException e) {
            // getBody cannot throw checked exceptions, so a write failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, or UTF-8 when the header
            // names none; the cache headers decide how Volley may cache the reply.
            return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
