/*
 * Formats amounts held as whole cents into euro strings in four styles: default-locale decimal,
 * dot decimal, Italian grouped, and spoken Italian words.
 */
package solraren.library.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TcnEuroConversion {
    /**
     * The decimal separator follows the default locale, so 1234 gives "12.34" or "12,34".
     */
    public static String TcnLongIntToEuroCent(long ThisValueCent){
        double ThisVal=ThisValueCent/100.0;
        DecimalFormat din = new DecimalFormat("0.00");
        String din_string=din.format(ThisVal);


        return String.format(din_string);
    }
    public static String TcnLongIntToEuroCentDot(long ThisValueCent){
        double ThisVal=ThisValueCent/100.0;
        return String.format(Locale.US, "%.2f",ThisVal);
    }
    public static String TcnLongIntToEuroCentTs(long ThisValueCent){
        double ThisVal=ThisValueCent/100.0;
        // Italian symbols group thousands with a dot and use a comma for decimals: 123456 gives
        // "1.234,56".
        DecimalFormat din = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("it","IT")));
        String din_string=din.format(ThisVal);
        return din_string;
    }
    /**
     * 150 gives "1 Euro E 50 Centesimi" and 5 gives "5 Centesimi". Negative amounts fail both > 0
     * tests and give an empty string.
     */
    public static String TcnLongIntToEuroCentTextToSpeech(long ThisValueCent){
        if (ThisValueCent==0){
            return "0 Euro";
        }
        int Euro=(int)(ThisValueCent/100);
        int Cent=(int)(ThisValueCent-(Euro*100));
        String RetVal="";
        if(Euro>0){RetVal=Euro+" Euro";}
        if(Euro>0 && Cent>0){RetVal=RetVal+" E ";}
        if(Cent>0){RetVal=RetVal+Cent+" Centesimi";}
        return RetVal;
    }
}
