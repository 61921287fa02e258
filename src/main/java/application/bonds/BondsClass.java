package application.bonds;

import application.common.Shared;

import java.util.ArrayList;
import java.util.List;

public class BondsClass {

    public List<Bond> BondsList = new ArrayList<>();
    public Bond BondSelected;

    /**
     * Rebuilds BondsList from scratch with active bonds only. With no records the list stays empty.
     * The result is always true.
     */
    public boolean Initialize() {
        BondsList.clear();

        // One record of the synced bond table per bond; the record id takes the place of the suffix.
        for (int mwItem = 0; mwItem < Shared.sTableBondData.GetRecordCount(); mwItem++) {
            String TBName = Shared.sTableBondData.GetAsString(mwItem, "Name");
            boolean TBActive = Shared.sTableBondData.GetAsBoolean(mwItem, "Active", false);
            int TBDiscountAmount = Shared.sTableBondData.GetAsInteger(mwItem, "DiscountAmount");
            if (TBActive) {
                BondsList.add(new Bond(Shared.sTableBondData.GetAsString(mwItem, "_id"), TBName, TBDiscountAmount));
            }
        }
        return true;
    }

    public static class Bond {
        public String mSuffix;
        public String mName;
        public int mDiscountAmount;

        public Bond(String suffix, String name, int discountamount) {
            mSuffix = suffix;
            mName = name;
            mDiscountAmount = discountamount;
        }

        /**
         * A negative discount counts as 0, and the result never exceeds the total. Discount 500:
         * total 300 gives 300, total 800 gives 500. Discount -50 gives 0.
         */
        public int Calcola(int totalAmount) {
            int mDiscountAmount = this.mDiscountAmount<=0?0:this.mDiscountAmount;
            return totalAmount>=mDiscountAmount?mDiscountAmount:totalAmount;
        }
        public void Preset(String suffix) {
        }

    }
}
