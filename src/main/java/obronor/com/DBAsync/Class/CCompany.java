/*
 * Holds the logged-in company's profile as JSON-mapped fields, with getters that pass stored
 * strings through DeEncodeUrl and a lazily resolved currency symbol. updateAsync posts the
 * editable profile fields as form parameters to the server, and onSaved fires only for a non-null
 * response. The QR image is found through a cascade: the in-memory bitmap, then a PNG cached on
 * the SD card, then a download from the photo server. When the download yields nothing, the server
 * is asked once to render the code before the cascade runs again. qrRenderRequested is shared
 * across these steps to limit that retry.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.urlimageviewhelper.UrlImageViewCallback;
import obronor.com.server.urlimageviewhelper.UrlImageViewHelper;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CCompany extends IClass {

    @SerializedName("companyid")
    public int companyid;

    @SerializedName("companyname")
    String companyname;

    public void setCompanyname(String value){
        companyname = value;
    }

    public String getCompanyname(){
        return DeEncodeUrl(companyname);
    }

    @SerializedName("expirationdate")
    public String expirationdate;

    public  String getExpirationdate(){
        // Parses the stored string with a DBAsync helper and reformats it to a date-only string
        // with another helper.
        return DBAsync.getDateDDMMYYYY(DBAsync.getDateTimeFromStringHHmmDDMMYYYY(expirationdate));
    }

    @SerializedName("address")
    String address;

    public void setAddress(String value){
        address = value;
    }

    public String getAddress(){
        return DeEncodeUrl(address);
    }

    @SerializedName("telephone")
    String telephone;

    public String getTelephone(){
        return DeEncodeUrl(telephone);
    }

    public void setTelephone(String value){
        telephone = value;
    }

    @SerializedName("fax")
    public String fax;

    @SerializedName("email")
    String email;

    public String getEmail(){
        return DeEncodeUrl(email);
    }

    public void setEmail(String value){
        email = value;
    }

    @SerializedName("website")
    public String website;

    @SerializedName("typeid")
    public int typeid;

    @SerializedName("currencyunitid")
    public int currencyunitid;

    @SerializedName("dayofrenew")
    public int dayofrenew;

    @SerializedName("taxid")
    public int taxid;

    @SerializedName("dbfile")
    String dbfile;

    @SerializedName("versionname")
    public String versionname;

    @SerializedName("hourbegin")
    public int hourbegin;

    public CCompany(Context _context){
        super(_context);
    }

    String currencysymbol = "";

    public void setCurrencysymbol(String value){
        currencysymbol = value;
    }

    /**
     * Cached after the first successful lookup; if no CCurrencys matches currencyunitid, the field
     * stays empty and the lookup repeats on every call.
     */
    public String getCurrencysymbol(){
        if(currencysymbol==null || currencysymbol.equals("")){
            CCurrencys obj = CCurrencys.getByID(currencyunitid);
            if(obj!=null)
                currencysymbol = obj.currencysymbol;
            else
                currencysymbol = "";
        }
        return currencysymbol ;
    }

    public String getDbfile(){
        return dbfile;
    }

    /**
     * Partner companies arrive nested under the "partners" key and are searched by getPartnerByID.
     */
    @SerializedName("partners")
    public List<CCompany> partnercollection = new ArrayList<>();

    Bitmap photo = null;

    /**
     * Concatenates raw stored fields, so a null string field is written as the quoted text "null".
     * expirationdate, dayofrenew, taxid, hourbegin and partners are not included.
     */
    public String toJSONString(){
        String src = "{";
        src += "\"companyid\":" + companyid + ",";
        src += "\"companyname\":\"" + companyname + "\",";
        src += "\"address\":\"" + address + "\",";
        src += "\"telephone\":\"" + telephone + "\",";
        src += "\"fax\":\"" + fax + "\",";
        src += "\"email\":\"" + email + "\",";
        src += "\"website\":\"" + website + "\",";
        src += "\"typeid\":" + typeid + ",";
        src += "\"currencyunitid\":" + currencyunitid + ",";
        src += "\"dbfile\":\"" + dbfile + "\",";
        src += "\"versionname\":\"" + versionname + "\"";
        src += "}";
        return src;
    }

    /**
     * Linear scan that returns the first partner with a matching id, or null when none matches or
     * the list is null.
     */
    public CCompany getPartnerByID(int id){
        if(partnercollection!=null ){
            for(CCompany obj : partnercollection){
                if(obj.companyid == id)
                    return obj;
            }
        }

        return null;
    }

    public String emaillogin;
    public String password;

    //send profile of company to server
    public void updateAsync(Context ct,final MyEvents events){
        context = ct;
        DoServerUrl url = new DoServerUrl(ct,MyLogin.getInstance().getServer() + "?action=RES_COMPANYPROFILE&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String stringCatch) {

            }

            @Override
            public void onFinish(String sdata) {
                if(sdata!=null && events!=null)
                    events.OnSaved(CCompany.this);
            }

            @Override
            public void onError(String er) {
            }
        });
        Calendar calendar;
        calendar = Calendar.getInstance();
        // Sends the device's current local time in "HH:mm dd/MM/yyyy" form, using the default time
        // zone.
        SimpleDateFormat s = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        url.addParaPost("localtime", s.format(calendar.getTime()));

        url.addParaPost("companyname", companyname);
        url.addParaPost("address", address);
        url.addParaPost("telephone", telephone);
        url.addParaPost("fax", fax);
        url.addParaPost("website", website);
        url.addParaPost("email", email);
        url.addParaPost("currencyunitid", "" + currencyunitid);
        url.addParaPost("hourbegin", "" + hourbegin);
        url.addParaPost("taxid", "" + taxid);

        MyLogin.getInstance().doPost(url);
    }

    /**
     * Lookup order is memory bitmap, then SD-card file QRCOM<companyid>.png in the folder named by
     * companyid, then loadQRCode. A negative companyid clears the image, and any exception is
     * shown as a toast.
     */
    public  void loadQRPhoto( ImageView imgView){
        try {
            context = imgView.getContext();
            if(photo!=null){
                imgView.setImageBitmap(photo);
            }
            else
            if(companyid>=0){
                if(photo!=null){
                    imgView.setImageBitmap(photo);
                }
                else
                if(SDCardSave.CheckFileSdcard(context,""+companyid,"QRCOM"+companyid+".png")){
                        Bitmap image = SDCardSave.GetBitmapFromSdcard(context,""+companyid,"QRCOM"+companyid+".png");
                        if(image!=null) {
                                imgView.setImageBitmap(image);
                                photo = image;
                        }
                        else{
                            loadQRCode(imgView);
                        }

                }
                else{
                    loadQRCode(imgView);
                }
            }
            else{
                imgView.setImageBitmap(null);
            }
        }
        catch (Exception e){
            Toast.makeText(imgView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Asks the server, with key QRCOM, to produce the QR image; on a non-null reply it re-runs the
     * full lookup so the new file is downloaded.
     */
    void renderQRCode(final ImageView imgView){
        DoServerUrl url = new DoServerUrl(imgView.getContext(), MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onStart(String stringCatch) {}

            @Override
            public void onFinish(String sdata) {
                if(sdata!=null){
                    try {
                        loadQRPhoto(imgView);
                    }
                    catch (Exception e){}
                }
            }

            @Override
            public void onError(String er) {
                // Resetting the flag on error lets a later load request another render.
                qrRenderRequested = false;
                Toast.makeText(imgView.getContext(),er,Toast.LENGTH_LONG).show();
            }
        });

        url.addParaPost("key",  "QRCOM" );
        MyLogin.getInstance().doPost(url);
    }

    /**
     * Limits each failed download to a single render request.
     */
    boolean qrRenderRequested = false;

    void loadQRCode(final ImageView imgView){
        try {
            if(photo!=null){
                imgView.setImageBitmap(photo);
            }
            else if(companyid>=0){


                String namefile = "" + MyLogin.getInstance().company.companyid;
                // The folder segment uses the logged-in company's id while the file name uses this
                // object's companyid.
                UrlImageViewHelper.setUrlDrawable(imgView, MyLogin.getInstance().serverPhoto + "/QRCODE/" + namefile + "/QRCOM"+ companyid +".png", new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imgView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        if(loadedBitmap!=null) {
                            try {
                                qrRenderRequested = false;
                                photo = loadedBitmap;
                                imgView.setImageBitmap(photo);
                                // Caching to the SD card lets the next loadQRPhoto find the file
                                // without a network request.
                                SDCardSave.SaveFileToSdcard(imgView.getContext(), "" + companyid, "QRCOM" + companyid + ".png", loadedBitmap);
                            }
                            catch (Exception e){photo = null;}
                        }
                        else{
                            // No bitmap at the URL triggers one server render per attempt; the
                            // view is blanked until that completes.
                            if(!qrRenderRequested) {
                                // Example: the first empty download sets the flag and renders, and
                                // the render's reload downloads again. If that is still empty, the
                                // flag is true, so it is cleared instead of rendering again, and
                                // the loop stops after one render.
                                qrRenderRequested = true;
                                renderQRCode(imgView);
                            }
                            else
                                qrRenderRequested = false;
                            imgView.setImageBitmap(null);
                        }
                    }
                });
            }
        }
        catch (Exception e){
            // Any exception during setup falls back to a server render and drops the in-memory
            // bitmap.
            renderQRCode(imgView);
            photo = null;}
    }


}
