/*
 * Drives the checkout dialogs in a fixed order: an optional payment-method picker, then an
 * optional confirmation, then an optional receipt question. Each step calls the next from its
 * callback. The chosen payment name, code and invoice flag are written into the shared drawer
 * module before confirmation. The chain ends by handing the check-in root record and a print flag
 * to the subclass's DoExecute. Whether the confirmation and receipt dialogs appear depends on the
 * logged user's configured operations, and answering No to the confirmation stops the chain.
 */
package application.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import application.common.MainActivity;
import application.common.Shared;

import com.google.gson.internal.LinkedTreeMap;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnEuroConversion;

public abstract class DrawerModuleAsk {

    // Public methods ----------------------------------

    public void AskPayment(final Activity aActivity, final Boolean aDoFinish, final String aTitle, final String aMessage) {

        // With no payment methods configured the picker is skipped and the payment fields are
        // cleared, so a choice from an earlier checkout is not reused.
        if(Shared.sTablePaymentData.GetRecordCount() > 0) {
            final TcnShowPopUp lActivity = new TcnShowPopUp() {
                @Override
                protected void OnSelectIt(int aIndex) {
                    // aIndex is the popup row; it maps to a table record through mSortIndex, which
                    // matches the row order as long as mSortIndex still holds the fSortIndex order
                    // built below.
                    Shared.sDrawerModule.mDrawerSessionRecordPaymentName          = Shared.sTablePaymentData.GetAsString(Shared.sTablePaymentData.mSortIndex.get(aIndex),"fDescription");
                    Shared.sDrawerModule.mDrawerSessionRecordPaymentCode          = Shared.sTablePaymentData.GetAsString(Shared.sTablePaymentData.mSortIndex.get(aIndex),"fCode");
                    Shared.sDrawerModule.mDrawerSessionRecordPaymentInvoice       = Shared.sTablePaymentData.GetAsBoolean(Shared.sTablePaymentData.mSortIndex.get(aIndex),"fInvoice");
                    // The detail is a new line plus CON and the upper-cased description; because
                    // it is non-empty, AskConfirm always shows its dialog after a payment method
                    // is picked.
                    AskConfirm(aActivity,aDoFinish, aTitle,aMessage,"\nCON " + Shared.sTablePaymentData.GetAsString(Shared.sTablePaymentData.mSortIndex.get(aIndex),"fDescription").toUpperCase());
                }
            };

            Shared.sTablePaymentData.DoSortStringIndex("fSortIndex");
            String[] lProducts = new String[Shared.sTablePaymentData.GetRecordCount()];
            int[]    lIcons    = new int[Shared.sTablePaymentData.GetRecordCount()];
            int     lIndex    = 0;
            for (int i = 0; i < Shared.sTablePaymentData.mSortIndex.size(); i++) {
                lProducts[lIndex]  =  Shared.sTablePaymentData.GetAsString(Shared.sTablePaymentData.mSortIndex.get(i),"fDescription", "");
                // getIdentifier returns 0 when no drawable has the built name; for example, code
                // Visa gives the name app_icon_payment_visa_150x100.
                lIcons[lIndex]     =  TcnApplication.mMainActivity.getResources().getIdentifier("app_icon_payment_" + Shared.sTablePaymentData.GetAsString(Shared.sTablePaymentData.mSortIndex.get(i),"fCode").toLowerCase() + "_150x100"  , "drawable",TcnApplication.mMainActivity.getPackageName());
                lIndex++;
            }
            lActivity.TcnIconsShowPopUp(aActivity,lProducts,lIcons);
        } else {
            Shared.sDrawerModule.mDrawerSessionRecordPaymentName          = "";
            Shared.sDrawerModule.mDrawerSessionRecordPaymentCode          = "";
            Shared.sDrawerModule.mDrawerSessionRecordPaymentInvoice       = false;
            AskConfirm(aActivity, aDoFinish,aTitle,aMessage,"");
        }
    }

    public void AskConfirm(final Activity aActivity, final Boolean aDoFinish, final String aTitle, final String aQuestion, final String aDetail) {
        // The amount to pay is announced before any dialog, so it is spoken even when the
        // confirmation is skipped.
        MainActivity.SharedObj.SpeechDisplay("Pagare " + TcnEuroConversion.TcnLongIntToEuroCentTextToSpeech(Shared.sDrawerModule.mDrawerSessionRecordTopayAmount));
        // The dialog is skipped only when the user lacks the checkoutconfirm operation and no
        // payment detail was passed, which happens only when no payment picker ran.
        if((!Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutconfirm")) && (aDetail.equals(""))) {
            AskReceipt(aActivity, aDoFinish,aTitle);
        } else {
            new AlertDialog.Builder(aActivity)
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setTitle(aTitle)
                         .setMessage(aQuestion + aDetail + " ?")
                         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 AskReceipt(aActivity,aDoFinish, aTitle);
                             }
                         })
                         .setNegativeButton("No", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
             		            // No ends the chain here: neither DoExecute nor finish is called,
             		            // and the activity stays open.
             		            return;
                             }
                          })
                    .show();
        }
    }

    public void AskReceipt(final Activity aActivity, final Boolean aDoFinish, final String aTitle) {

        // Users without the checkoutaskreceipt operation are not asked, and the receipt is always
        // printed.
        if(!Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutaskreceipt")) {
            DoExecute(Shared.sTableCheckInData.mJsonRecordRootPointer,true);
            // aDoFinish is unboxed by the comparison, so it must not be null when this line runs.
            if (aActivity != null && aDoFinish == true)         { aActivity.finish(); }
        } else {
            new AlertDialog.Builder(aActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(aTitle)
                            .setMessage("Vuoi Stampare la Ricevuta ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DoExecute(Shared.sTableCheckInData.mJsonRecordRootPointer,true);
                                    if (aActivity != null && aDoFinish == true) {
                                        aActivity.finish();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both answers execute the sale and finish alike; only the
                                    // print flag differs.
                                    DoExecute(Shared.sTableCheckInData.mJsonRecordRootPointer,false);
                                    if (aActivity != null && aDoFinish == true) {
                                        aActivity.finish();
                                    }
                                }
                            })
                            .show();
        }
    }

    // Protected methods ----------------------------------

    protected abstract void DoExecute(LinkedTreeMap aRecordSalesCustomer, boolean aPrintReceipt);

}
