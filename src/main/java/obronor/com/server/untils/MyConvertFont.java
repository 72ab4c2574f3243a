/*
 * Rewrites Vietnamese text character by character: VNo strips diacritics to plain Latin letters
 * when the login language is Vietnamese, VNo1 forces text through US-ASCII, and VNo3 and VNo4
 * substitute each character through lookup tables. The tables Unicode, TCVN3 and HEX are parallel:
 * a character found at some index in Unicode is replaced by the entry at the same index in the
 * other table. The class holds only static data and methods, so no setup or call order is needed.
 */
package obronor.com.server.untils;

import obronor.com.zaposvn.LoginActivity;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class MyConvertFont {
    /**
     * Row 0 lists the plain replacement letters; row i (from 1) lists the accented forms that
     * become the (i-1)th letter of row 0.
     */
    static String[] VietNamChar = new String[]{
            "aAeEoOuUiIdDyY",
            "áàạảãâấầậẩẫăắằặẳẵ",
            "ÁÀẠẢÃÂẤẦẬẨẪĂẮẰẶẲẴ",
            "éèẹẻẽêếềệểễ",
            "ÉÈẸẺẼÊẾỀỆỂỄ",
            "óòọỏõôốồộổỗơớờợởỡ",
            "ÓÒỌỎÕÔỐỒỘỔỖƠỚỜỢỞỠ",
            "úùụủũưứừựửữ",
            "ÚÙỤỦŨƯỨỪỰỬỮ",
            "íìịỉĩ",
            "ÍÌỊỈĨ",
            "đ",
            "Đ",
            "ýỳỵỷỹ",
            "ÝỲỴỶỸ"};

    /**
     * Prints each UTF-16 unit as four hex digits separated by spaces, so "Ab" gives "0041 0062".
     */
    static String stringToHex(String text) {
        StringBuilder hexInfo = new StringBuilder(512);
        for (char c : text.toCharArray()) {
            if (hexInfo.length() > 0)
                hexInfo.append(' ');
            hexInfo.append(String.format("%04x", (int) c));
        }
        return hexInfo.toString();
    }

    public static String VNo(String content) {
        if(LoginActivity.lang.equals("vn") || LoginActivity.lang.equals("vi") ) {
            for (int i = 1; i < VietNamChar.length; i++) {
                for (int j = 0; j < VietNamChar[i].length(); j++) {
                    // Each accented character is replaced everywhere in the text; for example row
                    // 1 holds "ấ", so it becomes the first letter of row 0, "a", and row 11 turns
                    // "đ" into "d". replaceAll treats the search text as a regex, which works here
                    // because every entry is a single letter.
                    content = content.replaceAll("" + VietNamChar[i].substring(j, j + 1), "" + VietNamChar[0].substring(i - 1, i).trim());
                }
            }
        }
        return content;
    }

    static String[] HEX             = new String[]{"0041","a","¸","¸","µ","µ","¶","¶","·","·","¹","¹","¢","©","Ê","Ê","Ç","Ç","È","È","É","É","Ë","Ë","¡","¨","¾","¾","»","»","¼","¼","½","½","Æ","Æ","B","b","C","c","D","d","§","®","E","e","Ð","Ð","Ì","Ì","Î","Î","Ï","Ï","Ñ","Ñ","£","ª","Õ","Õ","Ò","Ò","Ó","Ó","Ô","Ô","Ö","Ö","F","f","G","g","H","h","I","i","Ý","Ý","×","×","Ø","Ø","Ü","Ü","Þ","Þ","J","j","K","k","l","M","m","N","n","O","o","ã","ã","ß","ß","á","á","â","â","ä","ä","¤","«","è","è","å","å","æ","æ","ç","ç","é","é","¥","¬","í","í","ê","ê","ë","ë","ì","ì","î","î","P","p","Q","q","R","r","S","s","T","t","U","u","ó","ó","ï","ï","ñ","ñ","ò","ò","ô","ô","¦","­","ø","ø","õ","õ","ö","ö","÷","÷","ù","ù","V","v","W","w","X","x","Y","y","ý","ý","ú","ú","û","û","ü","ü","þ","þ","Z","z","ã","¸"};
    static String[] TCVN3             = new String[]{"A","a","¸","¸","µ","µ","¶","¶","·","·","¹","¹","¢","©","Ê","Ê","Ç","Ç","È","È","É","É","Ë","Ë","¡","¨","¾","¾","»","»","¼","¼","½","½","Æ","Æ","B","b","C","c","D","d","§","®","E","e","Ð","Ð","Ì","Ì","Î","Î","Ï","Ï","Ñ","Ñ","£","ª","Õ","Õ","Ò","Ò","Ó","Ó","Ô","Ô","Ö","Ö","F","f","G","g","H","h","I","i","Ý","Ý","×","×","Ø","Ø","Ü","Ü","Þ","Þ","J","j","K","k","l","M","m","N","n","O","o","ã","ã","ß","ß","á","á","â","â","ä","ä","¤","«","è","è","å","å","æ","æ","ç","ç","é","é","¥","¬","í","í","ê","ê","ë","ë","ì","ì","î","î","P","p","Q","q","R","r","S","s","T","t","U","u","ó","ó","ï","ï","ñ","ñ","ò","ò","ô","ô","¦","­","ø","ø","õ","õ","ö","ö","÷","÷","ù","ù","V","v","W","w","X","x","Y","y","ý","ý","ú","ú","û","û","ü","ü","þ","þ","Z","z","ã","¸"};
    static String[] Unicode         = new String[]{"A","a","á","á","à","à","ả","ả","ã","ã","ạ","ạ","Â","â","ấ","ấ","ầ","ầ","ẩ","ẩ","ẫ","ẫ","ậ","ậ","Ă","ă","ắ","ắ","ằ","ằ","ẳ","ẳ","ẵ","ẵ","ặ","ặ","B","b","C","c","D","d","Đ","đ","E","e","é","é","è","è","ẻ","ẻ","ẽ","ẽ","ẹ","ẹ","Ê","ê","ế","ế","ề","ề","ể","ể","ễ","ễ","ệ","ệ","F","f","G","g","H","h","I","i","í","í","ì","ì","ỉ","ỉ","ĩ","ĩ","ị","ị","J","j","K","k","l","M","m","N","n","O","o","ó","ó","ò","ò","ỏ","ỏ","õ","õ","ọ","ọ","Ô","ô","ố","ố","ồ","ồ","ổ","ổ","ỗ","ỗ","ộ","ộ","Ơ","ơ","ớ","ớ","ờ","ờ","ở","ở","ỡ","ỡ","ợ","ợ","P","p","Q","q","R","r","S","s","T","t","U","u","ú","ú","ù","ù","ủ","ủ","ũ","ũ","ụ","ụ","Ư","ư","ứ","ứ","ừ","ừ","ử","ử","ữ","ữ","ự","ự","V","v","W","w","X","x","Y","y","ý","ý","ỳ","ỳ","ỷ","ỷ","ỹ","ỹ","ỵ","ỵ","Z","z","Ó","Á"};

    /**
     * Linear search; the first match in Unicode wins, and characters not in the table come back
     * unchanged.
     */
    static String ConvertCharHEX(String iCode) {
        for (int i = 0; i < Unicode.length; i = i + 1) {
            if (iCode.equals(Unicode[i])) {
                return HEX[i];
            }
        }
        return iCode;
    }

    static String ConvertChar(String iCode) {
        for (int i = 0; i < Unicode.length; i = i + 1) {
            if (iCode.equals(Unicode[i])) {
                return TCVN3[i];
            }
        }
        return iCode;
    }

    public static String ToUniCODE(String text) {
        return text;
    }

    /**
     * Charset.encode swaps any character US-ASCII cannot hold for its replacement byte, '?', so
     * every accented letter comes out as a question mark, e.g. "phở" becomes "ph?".
     */
    public static String VNo1(String str) {
        Charset srcCharset   = Charset.forName("utf-16");
        Charset ascii = Charset.forName("US-ASCII");
        ByteBuffer bbuf = ascii.encode(CharBuffer.wrap(str));
        return ascii.decode(bbuf).toString();
    }

    /**
     * Looks up each UTF-16 unit on its own through ConvertChar and joins the results in order.
     */
    public static String VNo3(String text) {
        String tcvn3String = "";
        for (int i = 0; i < text.length(); i = i + 1) {
            tcvn3String = tcvn3String + ConvertChar(text.substring(i, i + 1));
        }
        return tcvn3String;
    }

    /**
     * Same walk as VNo3, but through ConvertCharHEX and the HEX table.
     */
    public static String VNo4(String text) {
        String TextHex = "";
        for (int i = 0; i < text.length(); i = i + 1) {
            TextHex = TextHex + ConvertCharHEX(text.substring(i, i + 1));
        }
        return TextHex;
    }
}
