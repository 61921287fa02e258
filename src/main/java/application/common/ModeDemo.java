/*
 * Fills several shared configuration tables with fixed demo contents: fares, device identity,
 * license, instance settings, one user and the printer layout. Each method follows the same
 * pattern: optionally point the table at the "000000" file suffix, clear its records, append rows
 * as parallel arrays of column names and values, then save. The class keeps no state of its own.
 * No method here calls another, so each can be run alone, and each replaces its table's whole
 * contents.
 */
package application.common;

import android.os.Build;

import application.printers.ParcareDocument;

import solraren.library.utility.TcnDateTimeConversion;

public class ModeDemo {

    public ModeDemo(){
    }

    /**
     * Builds a two-row fare sequence: a "Step" row labeled START, then a row whose type
     * "Goto:START" refers back to that label.
     */
    public void FareTablePreset(){
        Shared.TableConfFare.SetFileSuffix("000000");
        Shared.TableConfFare.ClearRecords(false);
        Shared.TableConfFare.HeaderSetAsString("FareType","Standard",false);
        Shared.TableConfFare.AddRecord( new String[]{"Type","Time","Value","Label","Note"}, new String[]{"Step","1","3","START"},false);
        Shared.TableConfFare.AddRecord( new String[]{"Type","Time","Value","Label","Note"}, new String[]{"Goto:START","0","0",""},false);
        Shared.TableConfFare.Save();
    }

    /**
     * Writes a single row describing the running device, read from android.os.Build and the
     * application's serial number at call time, so the values match whichever device runs this
     * method.
     */
    public void DeviceTablePreset(){
        Shared.TableConfDeviceConfig.SetFileSuffix("000000");
        Shared.TableConfDeviceConfig.ClearRecords(false);
        Shared.TableConfDeviceConfig.AddRecord( new String[]{"BuildBrand","BuildManufacturer","BuildModel","BuildVersionRelease","BuildSerial"}, new String[]{Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,Shared.mTcnApplication.GetSerialNumber() }, false);
        Shared.TableConfDeviceConfig.Save();
    }

    /**
     * Writes a demo license row whose install and expiration timestamps both come from the shared
     * TcnDateTimeConversion state.
     */
    public void LicenseTablePreset(){
        Shared.TableMainLicense.ClearRecords(false);

        // TcnSetDateTime fills the static DTTimestamp field, so each value must be read right
        // after its own set call, before the next call overwrites it; swapping the steps would
        // give both columns the same timestamp.
        TcnDateTimeConversion.TcnSetDateTime(0);
        String InstallTime = TcnDateTimeConversion.DTTimestamp;
        TcnDateTimeConversion.TcnSetDateTime(24);
        String ExpTime = TcnDateTimeConversion.DTTimestamp;

        Shared.TableMainLicense.AddRecord( new String[]{"CustomerCode","LicenseCode","InstallTimestamp","ExpirationTimestamp","MaxUsers","MaxDevices"}, new String[]{"DEMO","DEMO",InstallTime,ExpTime,"1","1"}, false);
        Shared.TableMainLicense.Save();
    }

    /**
     * Unlike the fare, device and user presets, no file suffix is set here, so the table keeps
     * whatever suffix it currently has.
     */
    public void ConfigTablePreset(){
        Shared.TableConfInstance.ClearRecords(false);
        Shared.TableConfInstance.AddRecord( new String[]{"Index","Value"}, new String[]{"CustomerName","DEMO"}, false);
        Shared.TableConfInstance.Save();
    }

    /**
     * Writes one demo user whose six flag columns, from NMScashflow to IFAdeletealldata, all hold
     * the string "true".
     */
    public void UserTablePreset(){
        Shared.TableConfLoggedUser.SetFileSuffix("000000");
        Shared.TableConfLoggedUser.ClearRecords(false);
        Shared.TableConfLoggedUser.AddRecord( new String[]{"FirstName","LastName","Password","NMScashflow","NMSdrawer","SBScheckin","SBScheckout","IFAinstallalldata","IFAdeletealldata"}, new String[]{"Nome","Cognome","p","true","true","true","true","true","true"}, false);
        Shared.TableConfLoggedUser.Save();
    }

    /**
     * Rebuilds the printer layout as rows of Type, Line text and Ctrl tag string, appended in
     * sequence: a block of "All" rows, then the TicketIn, TicketOut and Drawer blocks, then three
     * blank "All" rows.
     */
    public void PrinterTablePreset(){
        Shared.TableConfPrinter.ClearRecords(false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","ParCare", "[C1][J1][H2][W2][B1][U0]"}, false);
        // Rows with empty Line and Ctrl act as blank spacer lines between groups.
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","Sistema Demo", "[H1][W1][B0]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","Via Demostene, 3", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","Demodossola", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","Tel. 0123.456789", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All","", ""}, false);

        // The line text is a placeholder produced by ParcareDocument for the named variable rather
        // than literal text.
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All", ParcareDocument.GetVarTargetString("DocDateTime"), "[H2][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""}, false);

        // Ticket Entry
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString("CarPlate")     + "Targa: " + ParcareDocument.GetVarTargetString("CarPlate"),    "[H1][W1][B1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString("CarPlate")                                   , "[H1][W1][B1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString("CarTarget")   + "CarTarget: " + ParcareDocument.GetVarTargetString("CarTarget"),  "[H1][W1][B1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString("CarTarget")                                 , "[H1][W1][B1]"}, false);

        // The barcode row uses GetBarTargetString instead of GetVarTargetString, and it has no
        // Ctrl tags.
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetBarTargetString("Barcode")                                                           , ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "", ""}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "AL TERMINE", "[H1][W1][B1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "DELLA SOSTA", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "UTILIZZARE PER", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "IL PAGAMENTO", ""}, false);

        // Ticket Exit
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Ricevuta di Pagamento", "[H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "", ""}, false);
        // Each label is padded to 11 characters ("Ingresso:  ", "Uscita:    ", "Sosta:     ",
        // "Pagato:    "), so the four values start in the same column.
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Ingresso:  "+ParcareDocument.GetVarTargetString("InDateTime"), "[J0][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Uscita:    "+ParcareDocument.GetVarTargetString("OutDateTime"), "[J0][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Sosta:     "+ParcareDocument.GetVarTargetString("ParkingTime"), "[J0][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Pagato:    "+ParcareDocument.GetVarTargetString("TopayAmount") + " EURO", "[J0][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "ARRIVEDERCI", "[J1][H2][W2]"}, false);

        // Drawer
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "[DRAWER-TABLE]", "[J0][H1][W1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "", ""}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Data Apertura", "[J1][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString("DrawerOpen"), "[J1][H1][W1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "", ""}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Operatore", "[J1][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString("DrawerUser"), "[J1][H1][W1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "", ""}, false);

        // The three labels are left-padded to 22 characters each, for example "   Numero
        // Operazioni: " and "Autoveicoli Presenti: ", so their colons line up one above another.
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "   Numero Operazioni: "+ParcareDocument.GetVarTargetString("DrawerCount"), "[J1][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Autoveicoli Presenti: "+ParcareDocument.GetVarTargetString("DrawerCarsIn"), "[J1][H1][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "     Numero Sessione: "+ParcareDocument.GetVarTargetString("DrawerSessId"), "[J1][H1][W1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "", ""}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Importo Totale", "[J1][H2][W1]"}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString("DrawerTotal")+" EURO", "[J1][H2][W1]"}, false);

        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""}, false);
        Shared.TableConfPrinter.AddRecord( new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""}, false);

        // Nothing is saved until this point, after the last row is appended.
        Shared.TableConfPrinter.Save();
    }

}
