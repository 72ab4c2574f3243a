// Stand-in for httpclientandroidlib (not served by a registry): the file part of the served Apache httpmime.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {
    public FileBody(File file) {
        super(file);
    }
}
