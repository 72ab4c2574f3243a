// Stand-in for httpclientandroidlib (not served by a registry): hands on to the MultipartEntityBuilder of the served Apache httpmime.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;

import org.apache.http.HttpEntity;

public class MultipartEntityBuilder {
    org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    public MultipartEntityBuilder addTextBody(String name, String text, ContentType contentType) {
        builder.addTextBody(name, text, contentType.type);
        return this;
    }

    public MultipartEntityBuilder addPart(String name, FileBody body) {
        builder.addPart(name, body);
        return this;
    }

    /**
     * Returns Apache HttpCore's HttpEntity, where the real library's build returns its own
     * repackaged HttpEntity type.
     */
    public HttpEntity build() {
        return builder.build();
    }
}
