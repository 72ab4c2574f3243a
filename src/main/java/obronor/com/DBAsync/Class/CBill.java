/*
 * Models a materials bill: a header, its material detail lines and, for bill type "DX", a list of
 * child bills. Constructors seed the number, date and ids from local storage and the logged-in
 * session, and replaceBy gives copy semantics. save and delete serialize the bill by hand through
 * toJSONString, post it to "tblBillMaterials" and report through MyEvents callbacks, rolling back
 * billid or status on error. The other methods derive totals, search hits, edit and remove
 * permissions, and a display label and color from status, billtype and the status of each detail
 * line.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.text.format.Time;
import android.view.View;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEventSaveData;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CBill extends IClass {
   /**
    * Compared with the session company in save and delete to pick which doPost overload is used.
    */
   @SerializedName("companyid") public int companyid=-1;
   /**
    * A negative id means the bill has not been stored yet; save swaps it for DBAsync.InitID()
    * before posting.
    */
   @SerializedName("billid") public int billid=-1;

   @SerializedName("billno") public String billno="No.";
   @SerializedName("proposalno") public String proposalno="";
   @SerializedName("approveid") public int approveid=-1;

   /**
    * The date accessors below assume an "HH:mm" prefix: hour at indexes 0-1, minute at 3-4, date
    * from index 6. Every constructor replaces this default.
    */
   @SerializedName("idateinout") public String dateinout="01/01/1900 00:00:00";
   /**
    * Copied by replaceBy, but neither getTotalMoney nor toJSONString reads it.
    */
   @SerializedName("totalMoney") public double totalMoney=0;

   @SerializedName("workeridinput") public Integer workeridinput=-1;//nguoi lap bill
   @SerializedName("storeid") public Integer storeid=-1;
   @SerializedName("accountid") public Integer accountid=-1;
   @SerializedName("tostoreid") public Integer tostoreid=-1;
   @SerializedName("partnerid") public Integer partnerid=-1;
   /**
    * Holds the encoded form written by setDescriptions; toJSONString sends this encoded text.
    */
   @SerializedName("descriptions") String descriptions="";
   /**
    * The code branches on the values "PN", "PX", "DX" and "IN".
    */
   @SerializedName("billtype") public String billtype="PN";//loai phieu
   /**
    * The code branches on the values "ON", "NA", "OF" and "DE", where "DE" marks a soft-deleted
    * bill.
    */
   @SerializedName("status") public String status="ON";
   @SerializedName("materials") public List<CDetailsBillMaterials> details;

   /**
    * Child bills, serialized only when billtype is "DX" and merged by bill number in add(CBill).
    */
   @SerializedName("bills") public List<CBill> Bills;

   public View ItemView=null;
   MyEventSaveData _MyEventSaveData=null;
   /**
    * Needs a logged-in MyLogin user. Integer.valueOf throws NumberFormatException if a stored id
    * is not numeric, while empty stored values keep the -1 defaults.
    */
   public CBill(Context _context) {
      super(_context);
      details=new ArrayList<>();
      Bills=new ArrayList<>();

      Time time = new Time(Time.getCurrentTimezone());
      time.setToNow();

      billno="PNX"+ DBAsync.genaralNo();
      dateinout= DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();

      String storeid_=MySaveLocal.get(_context,"storeid");
      if(!storeid_.equals("")){
         storeid=Integer.valueOf(storeid_);
      }

      String partnerid_=MySaveLocal.get(_context,"partnerid");
      if(!partnerid_.equals("")){
         partnerid=Integer.valueOf(partnerid_);
      }

      workeridinput=MyLogin.getInstance().user.accountid;

   }
   /**
    * Builds the date from Time by hand and takes the worker id from local storage instead of the
    * session.
    */
   public CBill(Context _ontext,MyEventSaveData eventSaveData) {
      super(_ontext);
      details=new ArrayList<>();
      Bills=new ArrayList<>();

      Time time = new Time(Time.getCurrentTimezone());
      time.setToNow();

      billno="PNX"+ DBAsync.genaralNo();
      // Hour and minute are zero-padded so the substring offsets hold, but day and month are not.
      // Time.month is zero-based, so hour 9, minute 5, monthDay 3, month 2 gives "09:05 3/3/"
      // followed by the year.
      dateinout=(time.hour<10?("0"+time.hour):(time.hour+""))+":"+(time.minute<10?("0"+time.minute):(time.minute+""))+" "+
              time.monthDay+"/"+(time.month+1)+"/"+time.year;
      String storeid_=MySaveLocal.get(_ontext,"storeid");
      if(!storeid_.equals("")){
         storeid=Integer.valueOf(storeid_);
      }

      String partnerid_=MySaveLocal.get(_ontext,"partnerid");
      if(!partnerid_.equals("")){
         partnerid=Integer.valueOf(partnerid_);
      }
      String workeridinput_=MySaveLocal.get(_ontext,"workeridinput");
      if(!workeridinput_.equals("")){
         workeridinput=Integer.valueOf(workeridinput_);
      }
      _MyEventSaveData=eventSaveData;
   }
   /**
    * The number prefix is the type itself; the company comes from the session, status starts at
    * "NA", and store and partner stay -1.
    */
   public CBill(Context _context,String billtype) {
      super(_context);
      details=new ArrayList<>();
      Bills=new ArrayList<>();
      Time time = new Time(Time.getCurrentTimezone());
      time.setToNow();
      companyid= MyLogin.getInstance().company.companyid;
      billno=billtype+ DBAsync.genaralNo();
      dateinout=DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();

      workeridinput=MyLogin.getInstance().user.accountid;
      this.billtype=billtype;
      this.status="NA";
   }
   /**
    * replaceBy overwrites every serialized field, so the starting values of these lists do not
    * matter.
    */
   public CBill(CBill obj){
      super(obj.context);
      details=new ArrayList<>();
      Bills=new ArrayList<>();
      replaceBy(obj);
   }
   public Date getDateinout() {
      return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(dateinout);
   }
   /**
    * Returns the text after the "HH:mm" prefix, without the separating space.
    */
   public String getDDMMYYYYTo() {
      return !dateinout.isEmpty()? dateinout.substring(5).trim(): "01/01/2017";
   }
   /**
    * Keeps the five time characters and appends a space and val. On an empty date, val alone
    * becomes the value, and the hour and minute getters then read date characters.
    */
   public void setDDMMYYYYTo(String val) {
      if (!dateinout.isEmpty())
         dateinout=dateinout.substring(0, 5)+" "+val;
      else
          dateinout=val;
   }
   /**
    * val must be exactly five characters for the offsets to hold. Everything from index 5 on,
    * including the separating space, is kept.
    */
   public void setTimeTo(String val) {
      if (!dateinout.isEmpty())
         dateinout=val+dateinout.substring(5);
      else
          dateinout=val;
   }
   /**
    * A non-empty date shorter than five characters makes getHTo and getMTo throw
    * StringIndexOutOfBoundsException.
    */
   public String getHTo() {
      return !dateinout.isEmpty()? dateinout.substring(0, 2): "00";
   }
   public String getMTo() {
      return !dateinout.isEmpty()? dateinout.substring(3,5): "00";
   }

   public String getDescriptions() {
      return DeEncodeUrl(this.descriptions);
   }

   public void setDescriptions(String descriptions) {
      this.descriptions = EncodeUrl(descriptions);
   }
   /**
    * Scalars are assigned, and the child-bill list is shared by reference. details is rebuilt from
    * new CDetailsBillMaterials objects constructed from each source line, so adding or removing
    * lines on one bill leaves the other's list alone. ItemView and _MyEventSaveData are not
    * copied.
    */
   public void replaceBy(CBill obj){
      this.companyid=obj.companyid;
      this.billid=obj.billid;

      this.billno=obj.billno;
      this.proposalno=obj.proposalno;
      this.approveid=obj.approveid;

      this.dateinout=obj.dateinout;
      this.totalMoney=obj.totalMoney;

      this.workeridinput=obj.workeridinput;
      this.billtype=obj.billtype;

      this.accountid=obj.accountid;
      this.tostoreid=obj.tostoreid;
      this.storeid=obj.storeid;
      this.partnerid=obj.partnerid;

      this.descriptions=obj.descriptions;
      this.status=obj.status;

      this.Bills=obj.Bills;

      List<CDetailsBillMaterials> details_=new ArrayList<>();

      for(int i=0;i<obj.details.size();i++){
         details_.add(new CDetailsBillMaterials(obj.details.get(i)));
      }
      this.details=details_;
   }
   /**
    * Goes through the first constructor, so it reads local storage and needs a logged-in user
    * before replaceBy overwrites those values.
    */
   @Override
   public CBill clone() {
      CBill obj=new CBill(context);
      obj.replaceBy(this);
      return obj;
   }
   /**
    * String values are placed between quotes unchanged. "emit" is fixed to "True", and "cloudid"
    * repeats billid. Child bills are serialized recursively, and only for type "DX".
    */
   public String toJSONString(){
      String result="{";
      result+="\"companyid\":"+companyid+",";
      result+="\"billid\":"+billid+",";
      result+="\"partnerid\":"+partnerid+",";
      result+="\"billno\":\""+billno+"\",";
      result+="\"proposalno\":\""+proposalno+"\",";
      result+="\"billtype\":\""+billtype+"\",";
      result+="\"idateinout\":\""+dateinout+"\",";
      result+="\"storeid\":"+storeid+",";
      result+="\"tostoreid\":"+tostoreid+",";
      result+="\"accountid\":"+accountid+",";
      result+="\"workeridinput\":"+workeridinput+",";
      result+="\"approveid\":"+approveid+",";
      result+="\"descriptions\":\""+descriptions+"\",";
      result+="\"status\":\""+status+"\",";
      result+="\"emit\":\"True\",";
      result+="\"cloudid\":"+billid+",";
      if(billtype.equals("DX")) {
         result += "\"bills\":[";
         for (int i = 0; i < Bills.size(); i++) {
            result += Bills.get(i).toJSONString();
            if (i < Bills.size() - 1)
               result += ",";
         }
         result += "],";
      }
      result+="\"materials\":[";
      for(int i=0;i<details.size();i++){
         CDetailsBillMaterials materials=details.get(i);
         // Stamps each line with this bill's id as a side effect, so lines follow the id that save
         // assigns before serializing.
         materials.billid=billid;
         result+=materials.toJSONString();
         if(i<details.size()-1)
            result+=",";
      }
      result+="]";
      result+="}";
      return result;
   }
   /**
    * Case-sensitive substring search over the number, date and decoded description, then the names
    * of the source and destination stores, then each line; the first hit returns true. An empty
    * filter matches at billno, because indexOf("") is 0.
    */
   public boolean textIndexOf(String filter){
      if(billno.indexOf(filter)>=0)
         return true;
      if(dateinout.indexOf(filter)>=0)
         return true;
      if(getDescriptions().indexOf(filter)>=0)
         return true;

      CStores store= CStores.getByID(storeid);
      if(store!=null){
         if(store.getNameEn().indexOf(filter)>=0)
            return true;
         if(store.getStorename().indexOf(filter)>=0)
            return true;
      }

      // -1 means there is no destination store.
      if(tostoreid!=-1){
         store= CStores.getByID(tostoreid);
         if(store!=null){
            if(store.getNameEn().indexOf(filter)>=0)
               return true;
            if(store.getStorename().indexOf(filter)>=0)
               return true;
         }
      }

      if (details!=null){
         for(CDetailsBillMaterials it:details){
            if(it.textIndexOf(filter)){
               return true;
            }
         }
      }
      return false;
   }
   /**
    * Soft delete: status is set to "DE" and the approver to the current user before serializing,
    * so the payload carries both. On error only status is restored and OnFail fires; approveid
    * keeps the new value.
    */
   public void delete(final MyEvents events){
      final String tmpStatus=status;
      status="DE";
      approveid=MyLogin.getInstance().user.accountid;
      // A bill from another company posts with its own companyid; otherwise the empty-string
      // overload is used.
      if(companyid!= MyLogin.getInstance().company.companyid){
         MyLogin.getInstance().doPost("tblBillMaterials",companyid,this.toJSONString(), new CallBack(){
            @Override
           public void onFinish(Object sender){
              if(events!=null){
                 events.OnDeleted(CBill.this);
              }
           }

            @Override
            public void onError(Object sender,String er) {
               status=tmpStatus;
               if(events!=null){
                  events.OnFail(CBill.this);
               }
            }
         });
      }else{
         MyLogin.getInstance().doPost("tblBillMaterials","",this.toJSONString(), new CallBack(){
            @Override
            public void onFinish(Object sender){
               if(events!=null){
                  events.OnDeleted(CBill.this);
               }
            }

            @Override
            public void onError(Object sender,String er){
                status=tmpStatus;
                if(events!=null){
                   events.OnFail(CBill.this);
                }
            }
         });
      }
   }
   /**
    * The id is assigned before toJSONString so the bill and its lines carry it. On failure OnFail
    * runs before billid goes back, so a listener sees the temporary id; for example, -1 becomes
    * the InitID value and then -1 again.
    */
   public void save(final MyEvents events){
      final int oldid=billid;
      if(billid<0)
         billid=DBAsync.InitID();
      if(companyid!= MyLogin.getInstance().company.companyid){
         MyLogin.getInstance().doPost("tblBillMaterials",companyid,this.toJSONString(), new CallBack(){
            @Override
            public void onFinish(Object sender){
               if(events!=null){
                  events.OnSaved(CBill.this);
               }
            }

            @Override
            public void onError(Object sender,String er){
               if(events!=null){
                  events.OnFail(CBill.this);
               }
               billid=oldid;
            }
         });
      }else{
         MyLogin.getInstance().doPost("tblBillMaterials","",this.toJSONString(), new CallBack(){
            @Override
            public void onFinish(Object sender){
               if(events!=null){
                  events.OnSaved(CBill.this);
               }
            }
            @Override
            public void onError(Object sender,String er){
               if(events!=null){
                  events.OnFail(CBill.this);
               }
               billid=oldid;
            }
         });
      }
   }
   /**
    * A line matches when its non-empty subcode is equal or its materialid is equal. A match is
    * merged with replaceBy instead of added twice, and a new line is stamped with this bill's id.
    */
   public void add(CDetailsBillMaterials item) {
      for(CDetailsBillMaterials it:details){
         if((!item.subcode.equals("")&&item.subcode.equals(it.subcode))||item.materialid==it.materialid){
            it.replaceBy(item);
            return;
         }
      }
      item.billid=billid;
      details.add(item);
   }

   /**
    * Child bills are matched by billno; the existing entry is merged and then dropped if the
    * incoming status is "DE". The removal during iteration is followed at once by return, so the
    * loop never resumes.
    */
   public void add(CBill b) {
      if(Bills==null)
         Bills=new ArrayList<>();
      for(CBill bill:Bills){
         if(bill.billno.equals(b.billno)) {
            bill.replaceBy(b);
            if(b.status.equals("DE")){
               Bills.remove(bill);
            }
            return;
         }
      }
      Bills.add(b);
   }

   public void remove(CDetailsBillMaterials item) { this.details.remove(item); }

   /**
    * Recomputed from the lines on each call: two lines of 2×5000 and 1×3000 give 13000.
    */
   public double getTotalMoney() {
      if (this.details==null) return 0;
      double _total=0;
      for (int i=0;i<this.details.size();i++) {
         _total+=this.details.get(i).quantity*this.details.get(i).price;
      }
      return _total;
   }
   /**
    * Only a bill in "ON" can allow a line edit. A line status other than "NA" or "ON" falls
    * through from case "ON" into default and returns false.
    */
   public boolean Edit(CDetailsBillMaterials details){
      switch (status){
         case "ON":{
            if(details.status.equals("NA")||details.status.equals("ON"))
               return true;
         }
         default:
            return false;
      }
   }
   /**
    * First pass: trimmed, case-insensitive exact match on subcode.
    */
   public CDetailsBillMaterials scanByCode(String code){
      String key=code.trim().toLowerCase();
      for(CDetailsBillMaterials it:details){
         if(it.subcode.trim().toLowerCase().equals(key)){
            return it;
         }
      }
      // longer codes may carry a suffix after the item's subcode
      if(code.length()>6){
         for(CDetailsBillMaterials it:details){
            // A line with a blank subcode matches any long code here, because every string starts
            // with "".
            if(key.startsWith(it.subcode.trim().toLowerCase())){
               return it;
            }
         }
      }
      return null;
   }
   /**
    * Uses the same matching rule as add and returns the quantity of the first matching line, or 0.
    */
   public double countOfItem(CDetailsBillMaterials item) {
      for(CDetailsBillMaterials it:details){
         if((!item.subcode.equals("")&&item.subcode.equals(it.subcode))||item.materialid==it.materialid){
            return it.quantity;
         }
      }
      return 0;
   }
   /**
    * Sums the matching quantity over child bills not marked "DE".
    */
   public double countItemIN(CDetailsBillMaterials item) {
      double _total=0;
      if(Bills==null||Bills.size()==0)
         return _total;
      for(CBill b:Bills){
         if(!b.status.equals("DE"))
            _total+=b.countOfItem(item);
      }
      return _total;
   }
   /**
    * Exact double comparison: non-deleted child quantities of 3 and 2 against an item quantity of
    * 5 give true.
    */
   public boolean checkIn(CDetailsBillMaterials item) {
      if(Bills==null)
         return false;
      double _total=0;
      for(CBill b:Bills){
         if(!b.status.equals("DE"))
            _total+=b.countOfItem(item);
      }
      return (_total==item.quantity);
   }
   /**
    * Deleted bills and "IN" bills are never editable. A "DX" bill needs no child bills, status
    * "NA", and a user with role 0 or 1 or who created it. Other types need status "ON" with every
    * line still "NA".
    */
   public boolean allowEditBill(){
      if(status.equals("DE"))
         return false;
      switch (billtype){
         case  "IN": return false;
         case "DX":
            if(Bills.size()>0)
               return false;
            if(!status.equals("NA"))
               return false;
            switch (status){
               case "NA":
                  return (MyLogin.getInstance().user.role <= 1 || MyLogin.getInstance().user.accountid == workeridinput);
            }
            return false;
         default:{
            if(!status.equals("ON"))
               return false;
            for(CDetailsBillMaterials it:this.details){
               if(!it.status.equals("NA"))
                  return false;
            }
            return true;
         }
      }
   }
   /**
    * "IN" bills are removable only when empty. For "DX", role 0 returns true as soon as there are
    * no child bills, before the status check. For other types, role 0 skips the line check once
    * status is "ON".
    */
   public boolean allowRemoveBill(){
      switch (billtype){
         case "IN": return (details.size()<=0);
         case "DX":
            if(Bills.size()>0)
               return false;
            if (MyLogin.getInstance().user.role == 0) return true;
            if(!status.equals("NA"))
               return false;
            switch (status){
               case "NA":
                  return (MyLogin.getInstance().user.role <= 1 || MyLogin.getInstance().user.accountid == workeridinput);
            }
            return false;
         default:{
            if(!status.equals("ON"))
               return false;
            if (MyLogin.getInstance().user.role == 0) return true;
            for(CDetailsBillMaterials it:this.details){
               if(!it.status.equals("NA"))
                  return false;
            }
            return true;
         }
      }
   }
   /**
    * Ready when the bill is not "IN", status is "ON", it has at least one line, and no line is
    * still "ON".
    */
   public boolean isReadyPayment(){
      switch (billtype){
         case "IN": return false;
         default:
            switch (status){
               case "ON":{
                  boolean Flag=(details.size()>0)&&true;
                  for(CDetailsBillMaterials it:this.details){
                     if(it.status.equals("ON"))
                        return false;
                  }
                  return Flag;
               }
               default:return false;
            }
      }
   }
   /**
    * The label is chosen by status "DE" first and then by billtype. For "PN" in "ON" it depends on
    * whether there are lines and whether any line is still "ON". Combinations not handled return
    * "".
    */
   public String getTrangThai(Context context) {
      switch (status) {
         case "DE":
            return "\u0110a\u0303 hu\u0309y";
         default:
            switch (billtype) {
               case "PN":
                  switch (status) {
                     case "ON":
                        String name = details.size() > 0 ? "Phi\u00ea\u0301u nh\u00e2\u0323p" : "Phi\u00ea\u0301u tr\u00f4\u0301ng";
                        for (CDetailsBillMaterials D : details) {
                           if (D.status.equals("ON")) {
                              name = "\u0110ang th\u01b0\u0323c hi\u00ea\u0323n";
                              break;
                           }
                        }
                        return name;
                     case "OF":
                        return context.getString(R.string.zapos_paid);
                     default:
                        return "";
                  }
               case "PX":
                  return "Phi\u00ea\u0301u xu\u00e2\u0301t ha\u0300ng";
               case "DX":
                  switch (status) {
                     case "NA":
                        return "Ch\u01a1\u0300 duy\u00ea\u0323t";
                     case "DE":
                        return "\u0110a\u0303 hu\u0309y";
                     case "ON":
                        return "\u0110a\u0303 duy\u00ea\u0323t";
                     default:
                        return "";
                  }
               case "IN":
                  return "Phi\u00ea\u0301u nh\u00e2\u0323n ha\u0300ng";
               default:
                  return "";
            }
      }
   }
   /**
    * "ON" gives black with lines and orange-red when empty, but blue as soon as any line is still
    * "ON". Unlisted statuses fall back to black.
    */
   public int getTextColor(Context context){
      switch (status) {
         case "DE":
            return context.getResources().getColor(R.color.Red);
         default:
            switch (status) {
               case "NA":
                  return context.getResources().getColor(R.color.Blue);
                  case "OF":
                  return context.getResources().getColor(R.color.Gray);
               case "ON":
                  int clor_= (details.size()>0?context.getResources().getColor(R.color.Black):context.getResources().getColor(R.color.OrangeRed));
                  for(CDetailsBillMaterials it:details){
                     if(it.status.equals("ON")){
                        clor_=context.getResources().getColor(R.color.Blue);
                        break;
                     }
                  }
                  return clor_;
               default:
                  return context.getResources().getColor(R.color.Black);
            }
      }
   }
}
