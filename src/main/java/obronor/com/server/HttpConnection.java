/*
 * Runs one HTTP request per instance on whatever thread calls run(), and reports progress to an
 * Android Handler as messages. A caller picks a request kind through get, post, put, delete or
 * bitmap, which store the method, URL and body and queue the instance with ConnectionManager.
 * run() then builds a client, sends DID_START, executes the request and posts either DID_SUCCEED
 * with the response text or a decoded Bitmap, or DID_ERROR with the exception. Last, it always
 * shuts the client down and tells ConnectionManager the request is done.
 */
package obronor.com.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnection implements Runnable {
    /**
     * Message "what" codes sent to the handler: DID_START before the request, DID_ERROR with the
     * exception as obj, DID_SUCCEED with the result as obj.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    /**
     * Request kinds. BITMAP has the highest value, so the test method < BITMAP in run() picks out
     * the four text-response kinds.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;
    private HttpClient httpClient;
    private Handler handler;
    private String url;
    private String data;
    private int method;
    /**
     * Caller-supplied tag that comes back in the success message, so one handler can tell several
     * responses apart; it stays 0 when the caller does not set it.
     */
    private int indexRq =0;
    private int idBitmap =0;

    /**
     * new Handler() binds to the Looper of the constructing thread, so it must be called on a
     * thread that has one, and every message is then handled on that thread.
     */
    public HttpConnection()
    {
        this(new Handler());
    }
    public HttpConnection(Handler _handler)
    {
        handler = _handler;
    }
    /**
     * Sets all three request fields before the instance is queued, since run() reads them when it
     * executes.
     */
    public void create(int method, String url, String data){
        this.method = method;
        this.url = url;
        this.data = data;

        ConnectionManager.getInstance().push(this);
    }
    public void get(String url)
    {
        create(GET, url,null);
    }
    /**
     * Same as get(url), but the given index is returned as arg1 and arg2 of the DID_SUCCEED
     * message.
     */
    public void get(String url,int index)
    {
        create(GET, url,null);
        indexRq = index;
    }
    public void post(String url, String data)
    {
        create(POST, url,data);
    }
    public void put(String url, String data)
    {
        create(PUT, url,data);
    }
    public void delete(String url)
    {
        create(DELETE, url,null);
    }
    /**
     * index comes back as arg1 and _idBitmap as arg2 of the DID_SUCCEED message that carries the
     * Bitmap.
     */
    public void bitmap(String url,int index,int _idBitmap)
    {
        create(BITMAP, url,null);
        indexRq = index;
        idBitmap = _idBitmap;
    }
    /**
     * Without index arguments, both arg1 and arg2 of the success message are 0.
     */
    public void bitmap(String url)
    {
        create(BITMAP, url,null);
    }
    public void run() {
        // 25000 ms caps both the connection setup and each wait for data on the socket.
        BasicHttpParams p = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(p, 25000); 
        HttpConnectionParams.setSoTimeout(p, 25000); 

        // A new client is built on every run, so no connection state is shared between requests.
        httpClient = new DefaultHttpClient(p); 
        handler.sendMessage(Message.obtain(handler, DID_START));
        HttpResponse response = null;
        try {
            switch(method) {
                case GET:
                    HttpGet get = new HttpGet(url);
                    response = httpClient.execute(get);
                    break;
                case POST:
                    HttpPost post = new HttpPost(url);
                    // The body is encoded as UTF-8. Any exception it raises is caught below and
                    // reported as DID_ERROR.
                    post.setEntity(new StringEntity(data, "UTF-8"));
                    response = httpClient.execute(post);
                    break;
                case PUT:
                    HttpPut put = new HttpPut(url);
                    put.setEntity(new StringEntity(data, "UTF-8"));
                    response = httpClient.execute(put);
                    break;
                case DELETE:
                    HttpDelete delete = new HttpDelete(url);
                    response = httpClient.execute(delete);
                    break;
                case BITMAP:
                    HttpGet get_img = new HttpGet(url);
                    response = httpClient.execute(get_img);
                    // The bitmap is decoded and reported inside the switch because its body is
                    // binary and must not go through the line-based text reader.
                    processBitmapEntity(response.getEntity());
                    break;
            }
            // Only GET, POST, PUT and DELETE reach processEntity; for BITMAP the response was
            // already handled above.
            if(method< BITMAP) processEntity(response.getEntity());
        } catch (Exception e) {
            // Any failure, whether network, timeout, decoding or a null response, ends with
            // DID_ERROR and no DID_SUCCEED.
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        } finally {
            // Runs on success and on failure alike, so sockets are released either way.
            httpClient.getConnectionManager().shutdown();
        }

        // Called after both outcomes, so ConnectionManager hears about every request that
        // finished.
        ConnectionManager.getInstance().didComplete(this);   
    }

    private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {
        // The bytes are decoded with the platform default charset, not the response's declared
        // one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
        String str = "";
        String line;
        // readLine drops line terminators, so a body "a\nb" becomes "ab".
        while( (line = reader.readLine()) != null ){
            str += line;
        }

        // For text responses, arg1 and arg2 both carry indexRq and obj carries the whole body
        // string.
        Message message = Message.obtain(handler,DID_SUCCEED,indexRq,indexRq,str);
        handler.sendMessage(message);
    }
    private void processBitmapEntity(HttpEntity entity) throws IOException {

        // Wraps the entity so the decoder reads from a buffered copy of the full body.
        BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
        // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so the success
        // message can carry a null obj.
        Bitmap bm = BitmapFactory.decodeStream(bufferedEntity.getContent());
        handler.sendMessage(Message.obtain(handler,DID_SUCCEED,indexRq,idBitmap,bm));
    }
}
