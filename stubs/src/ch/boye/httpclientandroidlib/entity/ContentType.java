// Stand-in for httpclientandroidlib (not served by a registry): hands on to the ContentType of the served Apache HttpCore.
package ch.boye.httpclientandroidlib.entity;

public class ContentType {
    public final org.apache.http.entity.ContentType type;

    ContentType(org.apache.http.entity.ContentType type) {
        this.type = type;
    }

    public static ContentType create(String mimeType, String charset) {
        return new ContentType(org.apache.http.entity.ContentType.create(mimeType, charset));
    }
}
