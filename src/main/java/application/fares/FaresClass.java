/*
 * Loads fares from the master fare table into a list, tracks one selected fare, and prices a fare
 * for the time elapsed since an entry timestamp. Initialize rebuilds the list in fSortIndex order
 * and then refreshes the check-in fare selector. The Select methods set mFareSelected, and the
 * GetSelected accessors read it, returning fixed defaults when nothing is selected. A Fare is
 * primed with Preset and then priced by Calcola. Calcola walks the fare's detail-table steps,
 * adding covered minutes, price and expiry time until the elapsed minutes are covered or the steps
 * run out.
 */
package application.fares;

import application.common.R;
import application.common.Shared;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import solraren.library.utility.TcnDateTimeConversion;

public class FaresClass {

    // Properties ----------------------------------
    public static int[] FareIconsArray  = {
                                            R.drawable.app_icon_fare_i00,
                                            R.drawable.app_icon_fare_i01,
                                            R.drawable.app_icon_fare_i02,
                                            R.drawable.app_icon_fare_i03,
                                            R.drawable.app_icon_fare_i04,
                                            R.drawable.app_icon_fare_i05,
                                            R.drawable.app_icon_fare_i06,
                                            R.drawable.app_icon_fare_i07,
                                            R.drawable.app_icon_fare_i08,
                                            R.drawable.app_icon_fare_i09,
                                            R.drawable.app_icon_fare_i10,
                                            R.drawable.app_icon_fare_i11,
                                           };

    /**
     * Filled only by InitializeList; several fallbacks below read element 0, so they require at
     * least one fare.
     */
    public List<Fare>      FaresList          = new ArrayList<>();
    /**
     * Null means no selection; it is set by SelectBySuffix and SelectByIndex.
     */
    public Fare            mFareSelected;

    // Private methods ----------------------------------

    private Boolean InitializeList() {
        // The numeric sort on fSortIndex fixes the list order, which is the order SelectByIndex
        // indexes into.
        Shared.sTableFareDataMaster.DoSortNumberIndex("fSortIndex");
        for (int i = 0; i < Shared.sTableFareDataMaster.mSortIndex.size(); i++) {
            String lDescription = Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fDescription");
            String lType        = Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fType");
            String lLabel       = Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fLabel");
            String lIconText    = Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fIconText");
            int    lIconIndex   = 0;
            // A missing or non-numeric fIconIndex leaves 0, the first icon; fPreset likewise
            // defaults to 0.
            try { lIconIndex    = Integer.parseInt(Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fIconIndex")); } catch (Exception e) { }
            int    lPreset      = 0;
            try { lPreset       = Integer.parseInt(Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fPreset")); }     catch(Exception e) { }
            // Indexes past the twelve icons also fall back to the first icon; for example,
            // fIconIndex 15 gives FareIconsArray[0].
            int    lIcon        = (lIconIndex < FareIconsArray.length) ? FareIconsArray[lIconIndex] : FareIconsArray[0];
            // The fIndex column becomes the fare's suffix, the key used by the suffix lookups and
            // by Calcola to choose the detail file.
            FaresList.add(new Fare(Shared.sTableFareDataMaster.GetAsString(Shared.sTableFareDataMaster.mSortIndex.get(i), "fIndex"),
                                                                     lDescription,
                                                                     lIcon,
                                                                     lType,
                                                                     lLabel,
                                                                     lIconText,
                                                                     lPreset));
        }
        return true;
    }

    // Public methods ----------------------------------

    public boolean Initialize() {

        // InitializeList only appends, so clearing first keeps a re-initialization from
        // duplicating fares.
        FaresList.clear();
        Boolean lIsInitialized  = true;

        // Initialize
        lIsInitialized = lIsInitialized && InitializeList();
        // The check-in radio group is refreshed only after the list is rebuilt, so it shows the
        // new fares.
        Shared.sCheckInModule.FareRadioGroupRefresh();

        // Ok
        return lIsInitialized;
    }

    public String GetSelectedSuffix() {
        // Without a selection a fixed six-zero suffix is returned.
        if(mFareSelected == null)   {return "000000";}
        return mFareSelected.mSuffix;
    }

    public String GetSelectedDescription() {
        if(mFareSelected == null)   {return "";}
        return mFareSelected.mDescription;
    }

    public String GetSelectedIconText() {
        if(mFareSelected == null)   {return "";}
        return mFareSelected.mIconText;
    }

    public int GetSelectedIconResId() {
        // Falls back to the first fare's icon, so the list must not be empty.
        if(mFareSelected == null)   {return FaresList.get(0).mIconResId;}
        return mFareSelected.mIconResId;
    }

    public String GetSelectedType() {
        if(mFareSelected == null)   {return "";}
        return mFareSelected.mType;
    }

    public String GetSelectedLabel() {
        if(mFareSelected == null)   {return "";}
        return mFareSelected.mLabel;
    }

    public boolean GetSelectedPrepayed() {
        if(mFareSelected == null)   {return false;}
        // This is a substring match, so both Prepayed and PrepayedFree count as prepaid.
        return mFareSelected.mType.contains("Prepayed");
    }

    public boolean GetSelectedPreset() {
        if(mFareSelected == null)   {return false;}
        // This is a substring match, so PresetFixed is also a preset; GetSelectedPresetFixed tests
        // the exact type.
        return mFareSelected.mType.contains("Preset");
    }

    public boolean GetSelectedPresetFixed() {
        if(mFareSelected == null)   {return false;}
        return mFareSelected.mType.equals("PresetFixed");
    }

    public int GetSelectedPresetValue() {
        if(mFareSelected == null)   {return 0;}
        return mFareSelected.mPreset;
    }

    public void SelectBySuffix(String aSuffix) {
        for(Fare lFare : FaresList) {
            if(lFare.mSuffix.equals(aSuffix)) {
                mFareSelected = lFare;
                return;
            }
        }
        // An unknown suffix clears the selection instead of keeping the previous one.
        mFareSelected     = null;
    }

    private Fare GetBySuffix(String aSuffix) {
        for(Fare lFare : FaresList) {
            if(lFare.mSuffix.equals(aSuffix)) { return lFare; }
        }
        // Unlike SelectBySuffix, an unknown suffix yields the first fare, so a non-empty list is
        // required.
        return FaresList.get(0);
    }

    public void SelectByIndex(int aIndex) {
        // Only the upper bound is checked; an index at or past the end selects the first fare.
        if(aIndex < FaresList.size()) {
            mFareSelected = FaresList.get(aIndex);
        } else {
            mFareSelected = FaresList.get(0);
        }
    }

    // Inner classes ----------------------------------
    public class Fare {

        // Properties ----------------------------------
        public  String        mSuffix;
        public  String        mDescription;
        public  int           mIconResId;
        public  String        mType;
        public  String        mLabel;
        /**
         * Written only when Calcola reaches the end of its step walk.
         */
        public  String        mScadenzaTimestamp      = "";
        public  String        mScadenzaItaDateTime    = "";
        /**
         * Expiry cursor: Preset sets it to the entry time, and Calcola moves it forward by each
         * charged step.
         */
        public  Date          mScadenzaDateTime;
        private Date          mIngressoDateTime;
        private String        mIngressoTimestamp      = "";
        /**
         * Amount returned by Calcola for preset fare types.
         */
        private int           mIngressoPreset         = 0;
        public  String        mIconText;
        public  int           mPreset;

        // Constructor ----------------------------------
        public Fare(String aSuffix, String aDescription, int aIconResId, String aType, String aLabel, String aIconText, int aPreset) {
            mSuffix         = aSuffix;
            mDescription    = aDescription;
            mType           = aType;
            mLabel          = aLabel;
            mIconText       = aIconText;
            mIconResId      = aIconResId;
            mPreset         = aPreset;
        }

        // Public methods ----------------------------------
        public void Preset(String aTimestamp, int aPreset) {
            // Must run before Calcola. It stores the entry time used for elapsed minutes and
            // resets the expiry to the entry time. This matters because Calcola advances
            // mScadenzaDateTime from its current value, so a second call without Preset would add
            // onto the previous expiry.
            mIngressoTimestamp  = aTimestamp;
            mIngressoPreset     = aPreset;
            mIngressoDateTime   = TcnDateTimeConversion.TcnTimestampToDateTime(aTimestamp);
            mScadenzaDateTime   = TcnDateTimeConversion.TcnTimestampToDateTime(aTimestamp);
        }

        /**
         * Returns the price for the elapsed time, 0 for Free fares, the preset amount for preset
         * types, or -1 when the fare has no detail steps.
         */
        public int Calcola() {
            long lMinutesByTimestamp        = 0;
            long lElapsedMinutesByTimestamp = TcnDateTimeConversion.TcnTimestampToNowMin(mIngressoTimestamp);
            Date lDateTimeFromTimestamp     = TcnDateTimeConversion.TcnTimestampToDateTime(mIngressoTimestamp);
            // Points the shared detail table at this fare's file and sorts its steps by
            // fSortIndex; the loop below walks mSortIndex positions.
            Shared.sTableFareDataDetail.FileSetSuffix(mSuffix);
            Shared.sTableFareDataDetail.DoSortNumberIndex("fSortIndex");
            // The type is looked up by suffix in FaresList, so a fare whose suffix is not in the
            // list is priced with the first fare's type.
            String lType = GetBySuffix(mSuffix).mType;
            // Zero elapsed minutes would skip the step loop; raising it to 1 makes prepaid fares
            // charge at least their first step.
            if((lType.equals("Prepayed") || lType.equals("PrepayedFree")) && lElapsedMinutesByTimestamp == 0) { lElapsedMinutesByTimestamp = 1; }

            // Preset
            if(lType.contains("Preset")) {
                // Checked before Free, so any type containing Preset returns the stored preset
                // amount without reading steps.
                return mIngressoPreset;
            }
            // Free
            if(lType.equals("Free")) {
                return 0;
            }
            int lDetailRecordCount = Shared.sTableFareDataDetail.GetRecordCount();
            // An empty detail file triggers a refresh and returns -1, so the caller can tell that
            // no price was computed.
            if(lDetailRecordCount == 0) {
                Shared.sTableFareDataDetail.DoRefresh();
                return -1;
            }
            int lFareIndex = 0;
            int lValueTotal     = 0;
            // Walks steps while covered minutes stay below elapsed minutes. For example, take
            // steps of 30 min at 150 and 30 min at 100, with 45 minutes elapsed. The first step
            // covers 30 and totals 150. Since 45 > 30, the second step brings the totals to 60
            // minutes and 250. Then 45 ≤ 60 stops the loop, with the expiry at entry plus 60
            // minutes.
            while ((lElapsedMinutesByTimestamp > (lMinutesByTimestamp)) && (lFareIndex < lDetailRecordCount)) {
                String lStepType    = Shared.sTableFareDataDetail.GetAsString(Shared.sTableFareDataDetail.mSortIndex.get(lFareIndex), "fType", "");
                long   lMinutes     = Shared.sTableFareDataDetail.GetAsInteger(Shared.sTableFareDataDetail.mSortIndex.get(lFareIndex), "fTime", 0);
                long   lIntData     = Shared.sTableFareDataDetail.GetAsInteger(Shared.sTableFareDataDetail.mSortIndex.get(lFareIndex), "fIntData", 0);
                int    lValue       = Shared.sTableFareDataDetail.GetAsInteger(Shared.sTableFareDataDetail.mSortIndex.get(lFareIndex), "fValue", 0);
                // Step types are matched by substring in this order, so the first matching keyword
                // decides the branch.
                if(lStepType.contains("Step")) {
                    lMinutesByTimestamp += lMinutes;
                    mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime(lMinutes,mScadenzaDateTime);
                    lValueTotal         = lValueTotal + lValue;
                    lFareIndex++;
                } else if(lStepType.contains("Goto")) {
                    lMinutesByTimestamp += lMinutes;
                    mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime(lMinutes,mScadenzaDateTime);
                    lValueTotal         = lValueTotal + lValue;
                    // The jump target is the step whose fLabel equals fGoto; its position in
                    // mSortIndex becomes the next index.
                    String lGotoLabel   = Shared.sTableFareDataDetail.GetAsString("fGoto", "");
                    int    lGotoRecNo   = Shared.sTableFareDataDetail.FindRecNo("fLabel", lGotoLabel);
                    // An empty or unknown label falls through to the next step.
                    if ((lGotoLabel.equals("")) || (lGotoRecNo < 0)) { lFareIndex++; } else { lFareIndex = Shared.sTableFareDataDetail.mSortIndex.indexOf(lGotoRecNo); }
                } else if(lStepType.contains("Loop")){
                    // Repeats the same step until the elapsed time is covered
                    lMinutesByTimestamp += lMinutes;
                    // The index is not advanced, so the loop ends only when covered minutes reach
                    // elapsed minutes. For example, 60 min at 100 with 150 elapsed charges three
                    // times (covering 60, 120, then 180) for a total of 300.
                    mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime(lMinutes,mScadenzaDateTime);
                    lValueTotal         = lValueTotal + lValue;
                } else if(lStepType.contains("Nights")){
                    // Charges per calendar day between entry and now; with 0 nights the step adds
                    // no minutes or value and moves on.
                    long lNights        = TcnDateTimeConversion.TcnCalendarDaysBetween(mIngressoDateTime,new Date());
                    lMinutesByTimestamp += lMinutes * lNights;
                    // The expiry moves one day here whatever the night count.
                    mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime(1440,mScadenzaDateTime);
                    lValue              = lValue * (int)lNights;
                    lValueTotal         = lValueTotal + lValue;
                    lFareIndex++;
                } else if(lStepType.contains("Target")) {
                    // Counts the minutes from the entry to the instant TcnDayMinuteToDateTime
                    // builds from fTime and the entry date. Only a positive gap is covered and
                    // charged; otherwise the step is passed over.
                    long lMinutesTemporary = TcnDateTimeConversion.TcnMinutesBetween(lDateTimeFromTimestamp, TcnDateTimeConversion.TcnDayMinuteToDateTime(lMinutes,lDateTimeFromTimestamp));
                    if(lMinutesTemporary > 0) {
                        lMinutesByTimestamp += lMinutesTemporary;
                        mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime(lMinutesTemporary,mScadenzaDateTime);
                        lValueTotal         = lValueTotal + lValue;
                    }
                    lFareIndex++;
                } else if(lStepType.contains("Charge")) {
                    // The count TcnIsMinBetweenDate returns for fIntData between entry and now
                    // scales both the covered minutes and the value.
                    long lChargeNumber  = TcnDateTimeConversion.TcnIsMinBetweenDate(lIntData, lDateTimeFromTimestamp, new Date());
                    lMinutesByTimestamp += (lChargeNumber * lMinutes);
                    mScadenzaDateTime   = TcnDateTimeConversion.TcnAddMinutesToDateTime((lChargeNumber * lMinutes),mScadenzaDateTime);
                    lValue              = lValue * (int)lChargeNumber;
                    lValueTotal         = lValueTotal + lValue;
                    lFareIndex++;
                } else {
                    // Unrecognised step types are skipped.
                    lFareIndex++;
                }
            }
            // The expiry is stored both as a timestamp and as Italian date-time text.
            mScadenzaTimestamp      = TcnDateTimeConversion.TcnDateTimeToTimestamp(mScadenzaDateTime);
            mScadenzaItaDateTime    = TcnDateTimeConversion.TcnDateTimeToItaDateTime(mScadenzaDateTime);
            return lValueTotal;
        }
    }
}
