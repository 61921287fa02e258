/*
 * Converts between dates, timestamp strings and minute counts using Calendar, Date and
 * SimpleDateFormat in the default time zone and locale. TIMESTAMP_FORMAT is the central string
 * form; the Ita, Usa and elapsed-time helpers slice or parse strings in that form. The elapsed
 * chain divides one millisecond difference down to seconds, minutes, hours and days.
 * TcnSetDateTime refreshes two shared static strings that other code reads. Text results use
 * Italian words.
 */
package solraren.library.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class TcnDateTimeConversion {
    /**
     * Shared state written by TcnSetDateTime and read elsewhere; both strings stay empty until it
     * is first called.
     */
    public static String DTTimestamp="";
    public static String DTBarcode="";
    public static String TIMESTAMP_FORMAT="yyyyMMdd-HHmmss-SSS";
    /**
     * Takes one shifted instant and formats it twice, so the timestamp and the barcode string
     * always describe the same moment.
     */
    public static void TcnSetDateTime(int HourDelta){


        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, HourDelta);

        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        DTTimestamp=sdf.format(cal.getTime()) ;

        sdf = new SimpleDateFormat("yyMMddHHmmss");
        DTBarcode=sdf.format(cal.getTime()) ;
    }
    public static String TcnTimestampToItaDate(String DateTime){
        String RetDateTime=DateTime;
        // Only strings exactly as long as the 19-character pattern are sliced; any other length is
        // returned unchanged.
        if (DateTime.length()==TIMESTAMP_FORMAT.length()){
            //yyyymmdd-hhmmss
            RetDateTime=DateTime.substring(6,8)+"/"+DateTime.substring(4,6)+"/"+DateTime.substring(0,4);
        }

        return RetDateTime;
    }
    public static String TcnTimestampToItaDateTime(String DateTime){
        String RetDateTime=DateTime;
        if (DateTime.length()==TIMESTAMP_FORMAT.length()){
            //yyyymmdd-hhmmss
            RetDateTime=DateTime.substring(6,8)+"/";
            RetDateTime=RetDateTime+DateTime.substring(4,6)+"/";
            RetDateTime=RetDateTime+DateTime.substring(0,4);

            // Hours come from positions 9-10 and minutes from 11-12; seconds and milliseconds are
            // dropped.
            RetDateTime=RetDateTime+" "+DateTime.substring(9,11)+":"+DateTime.substring(11,13);
        }

        return RetDateTime;
    }
    public static String TcnTimestampToUsaDateTime(String DateTime){
        String RetDateTime=DateTime;
        if (DateTime.length()==TIMESTAMP_FORMAT.length()){
            //yyyymmdd-hhmmss
            RetDateTime=DateTime.substring(0,4)+"/";
            RetDateTime=RetDateTime+DateTime.substring(4,6)+"/";
            RetDateTime=RetDateTime+DateTime.substring(6,8);

            RetDateTime=RetDateTime+" "+DateTime.substring(9,11)+":"+DateTime.substring(11,13);
        }

        return  RetDateTime;
    }
    /**
     * Returns 0 when parsing fails, which cannot be told apart from a timestamp equal to now. A
     * future timestamp gives a negative result.
     */
    public static long TcnTimestampToNowMilli(String DateTime){
        Date currentDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        try
        {
            Date date = format.parse( DateTime );
            return currentDate.getTime() - date.getTime();
        }
        catch ( Exception e )
        {
            return 0;
        }
    }
    public static long TcnTimestampToNowSec(String DateTime){
        // Every step of this chain truncates. For example, 3,599,999 ms gives 3599 s, 59 min and 0
        // h.
        return TcnTimestampToNowMilli(DateTime)/1000;
    }
    public static long TcnTimestampToNowMin(String DateTime){
        return TcnTimestampToNowSec(DateTime)/60;
    }
    public static long TcnTimestampToNowHour(String DateTime){
        return TcnTimestampToNowMin(DateTime)/60;
    }
    public static long tcnTimestampToNowDay(String DateTime){
        return TcnTimestampToNowHour(DateTime)/24;
    }
    public static String TcnTimestampToNowHourMin(String DateTime){
        long HN=TcnTimestampToNowHour(DateTime);
        // The remainder of minutes after whole hours: 125 elapsed minutes give "2 Ore e 5 Minuti".
        long MN=TcnTimestampToNowMin(DateTime)-(HN*60);
        return String.valueOf(HN) + " Ore e " + String.valueOf(MN) + " Minuti";
    }
    public static Date TcnAddMinutesToDateTime(long minute, Date date)
    {
        long curTimeInMs = date.getTime();
        Date afterAddingMins = new Date(curTimeInMs + (minute * 60000));
        return afterAddingMins;
    }
    public static Date TcnTimestampToDateTime(String DateTime){
        // Starts at the current time, so a string that fails to parse yields now instead of null.
        Date d= new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        try {
            d = dateFormat.parse(DateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
    public static String TcnDateTimeToItaDateTime(Date dt){
        SimpleDateFormat OutDTTimeWm = new  SimpleDateFormat("dd-MM-yyyy HH:mm");
        return OutDTTimeWm.format(dt);
    }
    public static String TcnDateTimeToTimestamp(Date dt){
        SimpleDateFormat OutDTTimeWm = new  SimpleDateFormat(TIMESTAMP_FORMAT);
        return OutDTTimeWm.format(dt);
    }
    public static String TcnDateTimeToMonthSelected(Date dt){
        SimpleDateFormat OutDTTimeWm = new  SimpleDateFormat("MM-yyyy");
        return OutDTTimeWm.format(dt);
    }
    public static String TcnDateTimeToYYYYMMDD(Date dt){
        SimpleDateFormat OutDTTimeWm = new  SimpleDateFormat("yyyyMMdd");
        return OutDTTimeWm.format(dt);
    }
    public static Date TcnUnixMillisTimestampToDateTime(Long UnixMillisTimeStamp){
        Date d= new Date(UnixMillisTimeStamp);
        return d;
    }
    public static String TcnUnixMillisTimestampItaDateTime(Long UnixMillisTimeStamp){
        Date dt=TcnUnixMillisTimestampToDateTime(UnixMillisTimeStamp);
        SimpleDateFormat OutDTTimeWm = new  SimpleDateFormat("dd-MM-yyyy HH:mm");
        return OutDTTimeWm.format(dt);
    }
    /**
     * Both dates are cut to local midnight before subtracting. Rounding the day count absorbs the
     * 23- or 25-hour days caused by clock changes, and Math.abs makes the argument order
     * irrelevant.
     */
    public static long TcnCalendarDaysBetween(Date startDate, Date endDate) {
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);
        Calendar newStart = Calendar.getInstance();
        newStart.setTimeZone(sDate.getTimeZone());
        newStart.setTimeInMillis(sDate.getTimeInMillis());

        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTimeZone(eDate.getTimeZone());
        newEnd.setTimeInMillis(eDate.getTimeInMillis());

        newStart.set(Calendar.HOUR_OF_DAY, 0);
        newStart.set(Calendar.MINUTE, 0);
        newStart.set(Calendar.SECOND, 0);
        newStart.set(Calendar.MILLISECOND, 0);

        newEnd.set(Calendar.HOUR_OF_DAY, 0);
        newEnd.set(Calendar.MINUTE, 0);
        newEnd.set(Calendar.SECOND, 0);
        newEnd.set(Calendar.MILLISECOND, 0);

        return Math.round(Math.abs(newEnd.getTimeInMillis()-newStart.getTimeInMillis())/(double)TimeUnit.DAYS.toMillis(1));
    }
    public static long TcnMinutesBetween(Date startDate, Date endDate) {

        // Integer division truncates toward zero; the result is negative when endDate is before
        // startDate.
        return (endDate.getTime()-startDate.getTime())/(1000*60);

    }
    /**
     * Expects "HH.MM" with a dot at index 2 and returns the minute of the day or -1. "08.30" gives
     * 510, "24.00" gives 1440, and "24.30" gives 1470, which exceeds 1440, so it returns -1.
     */
    public static int TcnMinuteFromHHMM(String HHMM){
        if(HHMM.length()<5) return -1;

        if(HHMM.charAt(2)!='.') return -1;
        int hh=-1;
        int mm = -1;
        try {
            hh=Integer.parseInt(HHMM.substring(0,2));
            mm=Integer.parseInt(HHMM.substring(3,5));
        }
        catch(NumberFormatException nfe) {
            return -1;
        }
        if(hh>24) return -1;
        if(mm>59) return -1;
        int Ret=hh*60+mm;
        if(Ret>(24*60)) return -1;
        return Ret;
    }
    public static int TcnGetMinute(Date dt){
        // Local minute of the day, from 0 to 1439.
        return (dt.getHours()*60)+(dt.getMinutes());
    }
    public static int TcnGetMinute(){

        return TcnGetMinute(new Date());
    }
    public static int TcnGetItaDayOfWeek(){
        int RetDay=0;
        Date dt=new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        int idx = c.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7; this maps Monday to 0 and Sunday to 6.
        if(idx==1){
            RetDay=6;
        }
        else{
            RetDay=idx-2;
        }

        return RetDay;
    }
    public static Date TcnInteger9ToDateTime(int intDateTime9){
        Calendar Cal= GregorianCalendar.getInstance();
        Cal.set(Calendar.DAY_OF_MONTH,1);
        Cal.set(Calendar.MONTH,0);
        Cal.set(Calendar.YEAR,1980);
        Cal.set(Calendar.MILLISECOND,0);
        Cal.set(Calendar.SECOND,0);
        Cal.set(Calendar.MINUTE,0);
        Cal.set(Calendar.HOUR_OF_DAY, 0);
        // Adds the argument plus a fixed offset as seconds to the local-midnight base set above.
        // The sum is int arithmetic, so arguments above 1,327,483,647 wrap to a negative offset.
        Cal.add(Calendar.SECOND,intDateTime9+820000000);

        return Cal.getTime();
    }
    /**
     * 1501 minutes split into 1 day, 1 hour and 1 minute, giving "1 Giorno 1 Ora 1 Minuto". Zero
     * parts are omitted, a count of 1 takes the singular word, and the text keeps a trailing space
     * when minutes are zero.
     */
    public static String TcnMinutesToTimeString(long Minutes){
        long Day=Minutes/(24*60);
        Minutes=Minutes-(Day*(24*60));
        long Hour=Minutes/60;
        Minutes=Minutes-(Hour*60);
        String Giorni="Giorni";
        String Ore="Ore";
        String Minuti="Minuti";
        if(Day<2) Giorni="Giorno";
        if(Hour<2) Ore="Ora";
        if(Minutes<2) Minuti="Minuto";
        String FinalString="";
        if(Day>0) FinalString=Long.toString(Day)+" "+ Giorni + " ";
        if(Hour>0) FinalString=FinalString+Long.toString(Hour)+" "+ Ore + " ";
        if(Minutes>0) FinalString=FinalString+Long.toString(Minutes)+" "+ Minuti;

        // Covers input 0 and any negative input, where every part is skipped.
        if(FinalString.equals("")) FinalString="0 Minuti";

        return FinalString;
    }
    /**
     * TimeInMillis is added as minutes to local midnight of ThisDate, so 90 gives 01:30 on that
     * day.
     */
    public static Date TcnDayMinuteToDateTime(long TimeInMillis, Date ThisDate){
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(ThisDate);
        Calendar newStart = Calendar.getInstance();
        newStart.setTimeZone(sDate.getTimeZone());
        newStart.setTimeInMillis(sDate.getTimeInMillis());

        newStart.set(Calendar.HOUR_OF_DAY, 0);
        newStart.set(Calendar.MINUTE, 0);
        newStart.set(Calendar.SECOND, 0);
        newStart.set(Calendar.MILLISECOND, 0);


        return  TcnAddMinutesToDateTime(TimeInMillis,newStart.getTime());
    }
    /**
     * Checks the same yyMMddHHmmss layout as DTBarcode. The two-digit year is compared with
     * MinYear and MaxYear, and the day is checked only against 1-31, not against the month.
     * Non-digit text throws NumberFormatException out of this method.
     */
    public static Boolean TcnValidDateTime12(String Date12,int MinYear,int MaxYear){
        Boolean RetVal=false;
        if(Date12.length()==12){
            int DdYY=Integer.parseInt(Date12.substring(0,2));
            int DdMm=Integer.parseInt(Date12.substring(2,4));
            int DdDd=Integer.parseInt(Date12.substring(4,6));

            int TmHh=Integer.parseInt(Date12.substring(6,8));
            int TmMm=Integer.parseInt(Date12.substring(8,10));
            int TmSs=Integer.parseInt(Date12.substring(10,12));

            if(DdYY >= MinYear && DdYY <=MaxYear){
                if(DdMm >= 1 && DdMm <=12){
                    if(DdDd>=1 && DdDd<=31){
                        if(TmHh>=0 && TmHh <=23){
                            if(TmMm >= 0 && TmMm <=59){
                                if(TmSs >= 0 && TmSs <=59){
                                    RetVal=true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return RetVal;
    }

    /**
     * Counts how often a given minute of the day occurs from StartDate up to StopDate. Whole days
     * each count once; the leftover span is then walked minute by minute. For a start at 08:00 and
     * a stop two days later at 09:00, two days are counted first, and the walk from 08:00 to 08:59
     * adds one more for 08:30, giving 3. Minutes of 1440 or more return 0.
     */
    public static long TcnIsMinBetweenDate(long ThisMinuteOfTheDay,Date StartDate,Date StopDate){
        long RetVal=0;
        if(ThisMinuteOfTheDay<(24*60)){
            long MinBetweenDate=TcnMinutesBetween(StartDate,StopDate);
            long DaysBetweenDate= MinBetweenDate/(24*60);
            // now adjust the initial date move fwd the n of Days
            Date ThisStartDate=TcnAddMinutesToDateTime((long)DaysBetweenDate*(24*60),StartDate);
            while(StopDate.compareTo(ThisStartDate)>0){
                if(TcnGetMinute(ThisStartDate)==ThisMinuteOfTheDay){DaysBetweenDate=DaysBetweenDate+1;}
                ThisStartDate=TcnAddMinutesToDateTime(1,ThisStartDate);
            }
            RetVal=DaysBetweenDate;
        }
        return RetVal;
    }
}
