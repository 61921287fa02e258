package application.printers;

import application.common.Shared;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import solraren.library.memdatabase.TcnTable;
import solraren.library.memdatabase.TcnTableJson;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;
import solraren.library.utility.TcnValuesArray;

public class ParcareDocument
{

  private static final String VAR_STARTNAME    = "%#";
  private static final String VAR_ENDNAME      = "#%";
  private static final String VAR_PREFIX       = "f";
  private static final String VAR_STARTBAR     = "%#B";
  private static final String VAR_ENDBAR       = "B#%";
  private static final String VAR_IFNAME       = "%#IF";
  private static final String VAR_ENDIFNAME    = "#%ENDIF";
  public TcnValuesArray       mVariables;
  public String               mTypeToPrint;
  /**
   * Chooses the drawer session file read for the DRAWER tags, and must be set before
   * CreateDocument.
   */
  public String               mTableToPrintFileSuffix = "";
  /**
   * Set by CreateDocument and read by PrintDocument.
   */
  public String               mFileName               = "";

  /*
  * constructor
  */
  public ParcareDocument(ParcareDocumentDriver mainPar)
  {
    super();
    mParcareDocumentDriver = mainPar;
    mVariables = new TcnValuesArray();
    return;
  }

  /**
   * For example, "Plate" gives "%#BPlateB#%".
   */
  public static String GetBarTargetString(final String tagname)
  {
    return VAR_STARTBAR + tagname + VAR_ENDBAR;
  }

  public static String GetVarTargetString(final String tagname)
  {
    return VAR_STARTNAME + tagname + VAR_ENDNAME;

  }

  /**
   * For example, "Plate" gives "%#IFPlate#%ENDIF". The line prints only when fPlate is neither
   * empty nor "?".
   */
  public static String GetVarIfString(final String tagname)
  {
    return VAR_IFNAME + tagname + VAR_ENDIFNAME;
  }


  /**
   * Resolves the tags of one line in three passes, and the order matters. IF tags and barcode tags
   * also begin with "%#", so they are consumed before the plain variable pass, which would
   * otherwise read "%#IFName#%ENDIF" as a variable. A tag name looks up the variable with an "f"
   * prefix, so "%#Plate#%" reads "fPlate". It returns "[%%NOPRINT%%]" or "[%%BARCODE%%]" plus a
   * value as whole-line markers for PrintLine.
   */
  private String StringTagReplace(final String stringInput)
  {
    String data;
    data = stringInput;
    /*
     * check the "not print" tag
     */
    while (data.contains(VAR_IFNAME))
    {
      String removeIf;
      removeIf = data.substring(data.indexOf(VAR_IFNAME) + VAR_IFNAME.length());
      int idx;
      idx = removeIf.indexOf(VAR_ENDIFNAME);
      // if not found the index is -1
      if (idx > 0)
      {
        removeIf = removeIf.substring(0, idx);
        {
          // An empty or "?" value suppresses the whole line, not just the tag. Any other value
          // only removes the tag, and the line prints.
          if ((mVariables.Get(VAR_PREFIX + removeIf).equals("")) || (mVariables.Get(VAR_PREFIX + removeIf).equals("?")))
          {
            data = "[%%NOPRINT%%]";
            return data;
          }
          removeIf = VAR_IFNAME + removeIf + VAR_ENDIFNAME;
          // String.replace drops every copy of this IF tag, so repeated conditions on the same
          // variable are tested once.
          data = data.replace(removeIf, "");
        }

      }
      else
        break;
    }
    /*
     * check the barcode tag
     */
    while ((data.contains(VAR_STARTBAR)) && (data.contains(VAR_ENDBAR)))
    {
      // Only the first barcode tag counts. The returned line is the barcode value alone, and any
      // text or other tags around it are dropped.
      String bartag;
      bartag = data.substring(data.indexOf(VAR_STARTBAR) + VAR_STARTBAR.length());
      int idx;
      idx = bartag.indexOf(VAR_ENDBAR);
      // if not found the index is -1
      if (idx > 0)
      {
        bartag = bartag.substring(0, idx);
        {
          if (mVariables.Get(VAR_PREFIX + bartag) != null)
          {
            data = "[%%BARCODE%%]" + mVariables.Get(VAR_PREFIX + bartag);
            return data;
          }
          else
          {
            // unknown variable: return the bare tag name
            data = bartag;
            return data;
          }

        }
      }
      else
        break;
    }
    /*
     * replace the variables
     */
    while (data.contains(VAR_STARTNAME))
    {
      String token;
      token = data.substring(data.indexOf(VAR_STARTNAME) + VAR_STARTNAME.length());
      int idx;
      idx = token.indexOf(VAR_ENDNAME);
      // if not found the index is -1
      if (idx > 0)
      {
        token = token.substring(0, idx);
        {
          if (mVariables.Get(VAR_PREFIX + token) != null)
          {
            // Every occurrence of this tag is substituted at once, and the loop then moves on to
            // the next remaining "%#".
            data = data.replace(VAR_STARTNAME + token + VAR_ENDNAME, mVariables.Get(VAR_PREFIX + token));
          }
          else
          {
            // An unknown variable replaces the whole line with its bare name. That name normally
            // holds no "%#", which ends the loop.
            data = token;
          }

        }
      }
      else
      {
        // A "%#" with no "#%" after it, or with an empty name, ends substitution and stays in the
        // output as written.
        break;
      }
    }
    return data;
  }

  private ParcareDocumentDriver mParcareDocumentDriver;
  private String                mPrinterFilePath        = "/PrinDire";
  private String                mSmsFilePath            = "/SmssDire";


  /**
   * Each Print method sends a table text that CreateDocument stored under a fixed key of the
   * document record. The key here must match the one the matching Create method writes.
   */
  private void PrintDrawerTable(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerTable");
    // The Create methods join rows with the literal two characters "/n", which become real
    // newlines only here, at print time. Any "/n" already in the data also turns into a newline.
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }


  private void PrintDrawerTableFull(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerTableFull");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }

  private void PrintDrawerTableMax(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerTableMax");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }


  private void PrintDrawerFares(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerFares");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }

  private void PrintDrawerFullFares(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerFaresFull");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }

  private void PrintDrawerPayments(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fDrawerPayments");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }

  private void PrintCheckInTable(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fCheckInTable");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);

  }

  private void PrintCheckInTableFull(final TcnTableJson parameters)
  {
    String tableString;
    tableString = parameters.GetAsString(0, "fCheckInTableFull");
    tableString = tableString.replace("/n", "\n");
    mParcareDocumentDriver.mTcnOutputDriver.TxMessage(tableString);
  }


  /**
   * Prints one stored template line. Control codes go out before text and tables, but not before
   * barcodes or suppressed lines. A line prints at most one table: the first matching tag wins,
   * and the rest of that line's text is not printed.
   */
  private void PrintLine(final TcnTableJson parameters, String data, String ctrl)
  {
    data = StringTagReplace(data);
    if (data.contains("[%%NOPRINT%%]"))
    {
      // the line is suppressed by a conditional tag
    }
    else
    {
      if (data.contains("[%%BARCODE%%]"))
      {
        // The marker "[%%BARCODE%%]" is 13 characters long and StringTagReplace always puts it at
        // the start, so substring(13) leaves only the value to encode.
        mParcareDocumentDriver.mTcnOutputDriver.PrinterTxBarcode(data.substring(13));
      }
      else
      {
        mParcareDocumentDriver.mTcnOutputDriver.PrinterTxCTRL(ctrl);
        if (data.contains("[DRAWER-TABLE]"))
        {
          PrintDrawerTable(parameters);
        }
        else
        {
          // Each table accepts two spellings of its tag. CreateDocument tests the same pairs, and
          // both lists must stay in step, or a table is built but never printed.
          if (data.contains("[DRAWER-FULL-TABLE]") || (data.contains("[DRAWER-TABLE-FULL]")))
          {
            PrintDrawerTableFull(parameters);
          }
          else
          {
            if (data.contains("[DRAWER-MAX-TABLE]") || (data.contains("[DRAWER-TABLE-MAX]")))
            {
              PrintDrawerTableMax(parameters);
            }
            else
            {
              if (data.contains("[DRAWER-FARES]"))
              {
                PrintDrawerFares(parameters);
              }
              else
              {
                if (data.contains("[DRAWER-FULL-FARES]") || (data.contains("[DRAWER-FARES-FULL]")))
                {
                  PrintDrawerFullFares(parameters);
                }
                else
                {
                  if (data.contains("[DRAWER-PAYMENTS]"))
                  {
                    PrintDrawerPayments(parameters);
                  }
                  else
                  {
                    if (data.contains("[CHECKIN-TABLE]"))
                    {
                      PrintCheckInTable(parameters);
                    }
                    else
                    {
                      if (data.contains("[CHECKIN-FULL-TABLE]") || (data.contains("[CHECKIN-TABLE-FULL]")))
                      {
                        PrintCheckInTableFull(parameters);
                      }
                      else
                      {
                        mParcareDocumentDriver.mTcnOutputDriver.TxMessage(data);
                      }

                    }

                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Prints the file named mFileName under mPrinterFilePath, as written by CreateDocument. An empty
   * or missing fType prints nothing and sends no end-of-document stamp.
   */
  void PrintDocument()
  {
    /*
     * open the document
     */
    solraren.library.memdatabase.TcnTableJson tDataTable;
    tDataTable = new solraren.library.memdatabase.TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, mPrinterFilePath, mFileName, "data", "", solraren.library.memdatabase.TcnTable.TcnSyncroTableType.tjttFile);
    /*
     * open the file
     */
    mTypeToPrint = tDataTable.GetAsString(0, "fType", "");
    /*
     * if the type is not set
     */
    if ("".equals(mTypeToPrint))
    {
      /*
       * return
       */
      return;
    }
    /*
     * read the variables
     */
    LinkedTreeMap ltmTemp;
    // Variables are loaded from the file, so tags resolve to the values saved when the document
    // was created.
    ltmTemp = ((LinkedTreeMap) tDataTable.mJsonRecordDataPointer.get("fVariables"));
    mVariables.FillFromLinkedTreeMap(ltmTemp);
    /*
     * if the type is not set
     */
    if ("".equals(mTypeToPrint))
    {
      /*
       * return
       */
      return;
    }
    // Lines are printed in stored order, which CreateDocument already sorted by fSortIndex.
    ArrayList<LinkedTreeMap> lines = (ArrayList<LinkedTreeMap>) tDataTable.mJsonRecordDataPointer.get("fLines");
    /*
     * scan the file
     */
    for (int x = 0; x < lines.size(); x++)
    {
      // String.valueOf turns a missing fText or fCtrl into the text "null", which is then printed
      // or sent as such.
      LinkedTreeMap ltmLine = lines.get(x);

      /*
       * print the line
       */
      PrintLine(tDataTable, String.valueOf(ltmLine.get("fText")), String.valueOf(ltmLine.get("fCtrl")));
    }
    /*
     * stamp EOD
     */
    mParcareDocumentDriver.mTcnOutputDriver.PrinterTxEod();

  }

  /**
   * Appends to stringList each stored line's fText after tag substitution. Table tags are not
   * expanded, and NOPRINT or BARCODE markers are left in the strings for the caller. An empty fType
   * adds nothing.
   */
  public void DocumentToStringList(String filePath, String fileName, List<String> stringList)
  {
    /*
     * open the document
     */
    solraren.library.memdatabase.TcnTableJson tDataTable;
    tDataTable = new solraren.library.memdatabase.TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, filePath, fileName, "data", "", solraren.library.memdatabase.TcnTable.TcnSyncroTableType.tjttFile);
    /*
     * open the file
     */
    mTypeToPrint = tDataTable.GetAsString(0, "fType", "");
    /*
     * if the type is not set
     */
    if ("".equals(mTypeToPrint))
    {
      /*
       * return
       */
      return;
    }
    /*
     * read the variables
     */
    LinkedTreeMap ltmTemp;
    ltmTemp = ((LinkedTreeMap) tDataTable.mJsonRecordDataPointer.get("fVariables"));
    mVariables.FillFromLinkedTreeMap(ltmTemp);
    /*
     * scan the file
     */
    for (LinkedTreeMap ltmLine : (ArrayList<LinkedTreeMap>) tDataTable.mJsonRecordDataPointer.get("fLines"))
    {
      /*
       * add the line
       */
      stringList.add(StringTagReplace(String.valueOf(ltmLine.get("fText"))));
    }
    return;
  }

  /**
   * Builds one row per checkout of the session file, with the date-time, then "[X]" holding the
   * first letter of the source selection ("[ ]" when empty), then the amount left-padded to 9
   * characters. Rows are joined with "/n". If the file is not active, the key is not set at all.
   */
  private void CreateDrawerTable(LinkedTreeMap ltmDrawerTable)
  {
    TcnTableJson tableJsonDrawerSession;
    /*
     * open the file
     */
    tableJsonDrawerSession = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
    // The suffix is applied before FileLoad, so the load uses it.
    tableJsonDrawerSession.FileSetSuffix(mTableToPrintFileSuffix);
    /*
     * load the table
     */
    tableJsonDrawerSession.FileLoad();
    /*
     * if the table is not active
     */
    if (tableJsonDrawerSession.mActive == false)
    {
      return;
    }
    /*
     * prepare an empty string to store the table generated
     */
    String tablePrinterText = "";
    /*
     * scan the records
     */
    for (int x = 0; x < tableJsonDrawerSession.GetRecordCount(); x++)
    {
      /*
       * prepare an empty var to store the front of the line
       */
      String prefixString;
      /*
       * if the source selection is empty
       */
      if (tableJsonDrawerSession.GetAsString(x, "fCheckOut.fSourceSelection").equals(""))
      {
        /*
         * set label with spaces
         */
        prefixString = "[ ]";
      } else
      {
        /*
         * set the label with the first letter
         */
        prefixString = "[" + tableJsonDrawerSession.GetAsString(x, "fCheckOut.fSourceSelection").substring(0, 1) + "]";
      }
      /*
       * pad the amount to pay to the left
       */
      String toPayAmountString;
      // leftPad only pads. An amount string longer than 9 characters is kept whole and makes the
      // row wider.
      toPayAmountString = StringUtils.leftPad(TcnEuroConversion.TcnLongIntToEuroCent(tableJsonDrawerSession.GetAsInteger(x, "fCheckOut.fTopayAmount", 0)), 9, " ");
      /*
       * store the result
       */
      tablePrinterText = tablePrinterText + TcnDateTimeConversion.TcnTimestampToItaDateTime(tableJsonDrawerSession.GetAsString(x, "fCheckOut.fCheckOutTimestamp", "")) + " " + prefixString + " " + toPayAmountString + "/n";
    }
    /*
     * store the resulting string in the linkedlist
     */
    ltmDrawerTable.put("fDrawerTable", tablePrinterText);
  }

  /**
   * Like CreateDrawerTable, but it adds the check-in counter in parentheses ("(   )" when empty).
   * maxLevel 1 also adds the first three characters of the fare label in braces, plus "*" when
   * fFareChanged is the text "true". Level 0 is stored under fDrawerTableFull and level 1 under
   * fDrawerTableMax; any other level builds the rows but stores nothing.
   */
  private void CreateDrawerTableExtended(LinkedTreeMap ltmDrawerTable, int maxLevel)
  {
    TcnTableJson tableJsonDrawerSession;
    /*
     * open the file
     */
    tableJsonDrawerSession = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
    tableJsonDrawerSession.FileSetSuffix(mTableToPrintFileSuffix);
    /*
     * load the table
     */
    tableJsonDrawerSession.FileLoad();
    /*
     * if the table is not active
     */
    if (tableJsonDrawerSession.mActive == false)
    {
      return;
    }
    /*
     * prepare an empty string to store the table generated
     */
    String tablePrinterText = "";
    /*
     * scan the records
     */
    for (int x = 0; x < tableJsonDrawerSession.GetRecordCount(); x++)
    {
      /*
       * prepare an empty var to store the front of the line
       */
      String prefixString;
      /*
       * if the source selection is empty
       */
      if (tableJsonDrawerSession.GetAsString(x, "fCheckOut.fSourceSelection").equals(""))
      {
        /*
         * set label with spaces
         */
        prefixString = "[ ]";
      } else
      {
        /*
         * set the label with the first letter
         */
        prefixString = "[" + tableJsonDrawerSession.GetAsString(x, "fCheckOut.fSourceSelection").substring(0, 1) + "]";
      }
      /*
       * if the check in counter is empty
       */
      String resultLine;
      if (tableJsonDrawerSession.GetAsString(x, "fCheckOut.fCheckInCounter").equals(""))
      {
        resultLine = prefixString + "(   )";
      } else
      {
        resultLine = prefixString + "(" + tableJsonDrawerSession.GetAsString(x, "fCheckOut.fCheckInCounter") + ")";
      }
      /*
       * if level is 1 add also the fare label and the fare changed flag
       */
      if (maxLevel == 1)
      {
        /*
         * if the fare label is empty
         */
        if (tableJsonDrawerSession.GetAsString(x, "fCheckOut.fFareLabel").equals(""))
        {
          resultLine = resultLine + "{   }";
        } else
        {
          resultLine = resultLine + "{" + StringUtils.rightPad(tableJsonDrawerSession.GetAsString(x, "fCheckOut.fFareLabel"), 3).substring(0, 3) + "}";
        }
        if (tableJsonDrawerSession.GetAsString(x, "fCheckOut.fFareChanged").equals("true"))
        {
          resultLine = resultLine + "*";
        } else
        {
          // The space keeps columns aligned with rows that carry the "*".
          resultLine = resultLine + " ";
        }

      }
      /*
       * pad the amount to pay to the left
       */
      String toPayAmountString;
      toPayAmountString = StringUtils.leftPad(TcnEuroConversion.TcnLongIntToEuroCent(tableJsonDrawerSession.GetAsInteger(x, "fCheckOut.fTopayAmount", 0)), 9, " ");
      /*
       * store the result
       */
      tablePrinterText = tablePrinterText + TcnDateTimeConversion.TcnTimestampToItaDateTime(tableJsonDrawerSession.GetAsString(x, "fCheckOut.fCheckOutTimestamp", "")) + " " + resultLine + " " + toPayAmountString + "/n";
    }
    /*
     * store the resulting string in the linkedlist
     */
    if (maxLevel == 0)
    {
      /*
       * normal
       */
      ltmDrawerTable.put("fDrawerTableFull", tablePrinterText);
    } else
    {
      if (maxLevel == 1)
      {
        /*
         * maximum
         */
        ltmDrawerTable.put("fDrawerTableMax", tablePrinterText);
      }
    }

  }


  /**
   * Totals fTopayAmount and counts checkouts per fare description, in first-seen order; an empty
   * description forms its own group. Lookup is a linear indexOf, so cost grows with records times
   * distinct fares.
   */
  private void CreateDrawerFares(LinkedTreeMap ltmDrawerFares, int maxLevel)
  {
    TcnTableJson tableJsonDrawerSession;
    /*
     * open the file
     */
    tableJsonDrawerSession = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
    tableJsonDrawerSession.FileSetSuffix(mTableToPrintFileSuffix);
    /*
     * load the table
     */
    tableJsonDrawerSession.FileLoad();
    /*
     * if the table is not active
     */
    if (tableJsonDrawerSession.mActive == false)
    {
      return;
    }
    /*
     * prepare the lists to store the fare names, amounts and counts
     */
    ArrayList<String> faresList = new ArrayList<String>();
    ArrayList<Integer> amountsList = new ArrayList<Integer>();
    ArrayList<Integer> countsList = new ArrayList<Integer>();
    /*
     * scan the records
     */
    for (int x = 0; x < tableJsonDrawerSession.GetRecordCount(); x++)
    {
      String fareName;
      fareName = tableJsonDrawerSession.GetAsString(x, "fCheckOut.fFareDescription", "");
      int toPayAmount;
      toPayAmount = tableJsonDrawerSession.GetAsInteger(x, "fCheckOut.fTopayAmount", 0);
      int idx;
      idx = faresList.indexOf(fareName);
      // if not found then add it
      if (idx < 0)
      {
        faresList.add(fareName);
        amountsList.add(toPayAmount);
        countsList.add(1);
      } else
      {
        amountsList.set(idx, amountsList.get(idx) + toPayAmount);
        countsList.set(idx, countsList.get(idx) + 1);
      }
    }
    /*
     * prepare an empty string to store the table generated
     */
    String tablePrinterText = "";
    /*
     * scan the output list
     */
    for (int x = 0; x < faresList.size(); x++)
    {
      /*
       * if short
       */
      if (maxLevel == 0)
      {
        String toPayAmountString;
        // A width of 26 minus the name length right-aligns the amounts. With the name "Hourly" (6
        // characters), the amount is padded to 20, so "  Hourly " plus the amount makes 29
        // characters. A name of 26 or more characters leaves the amount unpadded.
        toPayAmountString = StringUtils.leftPad(TcnEuroConversion.TcnLongIntToEuroCent(amountsList.get(x)), 26 - faresList.get(x).length(), " ");
        /*
         * store the result
         */
        tablePrinterText = tablePrinterText + "  " + faresList.get(x) + " " + toPayAmountString + "/n";
      } else
      {
        if (maxLevel == 1)
        {
          /*
           * pad the amount to pay to the left
           */
          String toPayAmountString;
          // The count adds "(NNN) ", so the width is 25 minus the name length. For example,
          // "Hourly (004) " is 13 characters, and the amount is padded to 19, for 32 in all. %03d
          // gives three digits up to 999 and widens the row beyond that.
          toPayAmountString = StringUtils.leftPad(TcnEuroConversion.TcnLongIntToEuroCent(amountsList.get(x)), 25 - faresList.get(x).length(), " ");
          /*
           * store the result
           */
          tablePrinterText = tablePrinterText + faresList.get(x) + " " + "(" + String.format("%03d", countsList.get(x)) + ") " + toPayAmountString + "/n";
        }
      }
    }
    /*
     * store the resulting string in the linkedlist
     */
    if (maxLevel == 0)
    {
      /*
       * normal
       */
      ltmDrawerFares.put("fDrawerFares", tablePrinterText);
    } else
    {
      if (maxLevel == 1)
      {
        /*
         * maximum
         */
        ltmDrawerFares.put("fDrawerFaresFull", tablePrinterText);
      }
    }

  }

  /**
   * Totals fTopayAmount per payment name in first-seen order, with the short fare layout: two
   * spaces, the name, a space, then the amount padded to 26 minus the name length.
   */
  private void CreateDrawerPayments(LinkedTreeMap ltmDrawerPayments)
  {
    TcnTableJson tableJsonDrawerSession;
    /*
     * open the file
     */
    tableJsonDrawerSession = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
    tableJsonDrawerSession.FileSetSuffix(mTableToPrintFileSuffix);
    /*
     * load the table
     */
    tableJsonDrawerSession.FileLoad();
    /*
     * if the table is not active
     */
    if (tableJsonDrawerSession.mActive == false)
    {
      return;
    }
    /*
     * prepare the lists to store the payment names and amounts
     */
    ArrayList<String> paymentsList = new ArrayList<String>();
    ArrayList<Integer> amountsList = new ArrayList<Integer>();
    /*
     * scan the records
     */
    for (int x = 0; x < tableJsonDrawerSession.GetRecordCount(); x++)
    {
      tableJsonDrawerSession.GetAsString(x, "fCheckOut.fPaymentCode", "");
      String paymentName;
      paymentName = tableJsonDrawerSession.GetAsString(x, "fCheckOut.fPaymentName", "");
      int toPayAmount;
      toPayAmount = tableJsonDrawerSession.GetAsInteger(x, "fCheckOut.fTopayAmount", 0);
      int idx;
      idx = paymentsList.indexOf(paymentName);
      // if not found then add it
      if (idx < 0)
      {
        paymentsList.add(paymentName);
        amountsList.add(toPayAmount);
      } else
      {
        amountsList.set(idx, amountsList.get(idx) + toPayAmount);
      }
    }
    /*
     * prepare an empty string to store the table generated
     */
    String tablePrinterText = "";
    /*
     * scan the output list
     */
    for (int x = 0; x < paymentsList.size(); x++)
    {
      String toPayAmountString;
      toPayAmountString = StringUtils.leftPad(TcnEuroConversion.TcnLongIntToEuroCent(amountsList.get(x)), 26 - paymentsList.get(x).length(), " ");
      /*
       * store the result
       */
      tablePrinterText = tablePrinterText + "  " + paymentsList.get(x) + " " + toPayAmountString + "/n";
    }
    /*
     * store the resulting string in the linkedlist
     */
    ltmDrawerPayments.put("fDrawerPayments", tablePrinterText);
  }


  /**
   * Reads the shared check-in table rather than the session file, so mTableToPrintFileSuffix has
   * no effect here. A null table leaves the key unset.
   */
  private void CreateCheckInTable(LinkedTreeMap ltmDrawerTable, int maxLevel)
  {
    /*
     * if the table is missing
     */
    if (Shared.sTableCheckInData == null)
    {
      return;
    }
    /*
     * prepare an empty string to store the table generated
     */
    String tablePrinterText = "";
    /*
     * scan the records
     */
    for (int x = 0; x < Shared.sTableCheckInData.GetRecordCount(); x++)
    {
      if (maxLevel == 0)
      {
        /*
         * normal
         */
        tablePrinterText = tablePrinterText + StringUtils.rightPad(Shared.sTableCheckInData.GetAsString(x, "fFareDescription", ""), 7).substring(0, 7) + " ";
        // Fare and plate are padded and then cut to exactly 7 characters so the columns line up.
        // Longer values are truncated.
        String stringRight;
        stringRight = StringUtils.rightPad(Shared.sTableCheckInData.GetAsString(x, "fCarPlate", ""), 7);
        tablePrinterText = tablePrinterText + stringRight.substring(0, 7) + " ";
        tablePrinterText = tablePrinterText + TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.sTableCheckInData.GetAsString(x, "fTimestamp", "")) + "/n";
      } else
      {
        // Level 1 writes two rows per record, with no truncation: fare and plate indented by two
        // spaces, then date-time and counter indented by six.
        if (maxLevel == 1)
        {
          /*
           * maximum
           */
          tablePrinterText = tablePrinterText + '\u0020' + '\u0020' + Shared.sTableCheckInData.GetAsString(x, "fFareDescription", "") + ' ' + Shared.sTableCheckInData.GetAsString(x, "fCarPlate", "") + "/n";
          tablePrinterText = tablePrinterText + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + '\u0020' + TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.sTableCheckInData.GetAsString(x, "fTimestamp", "")) + ' ' + '(' + Shared.sTableCheckInData.GetAsString(x, "fCounter", "") + ")" + "/n";

        }
      }
    }
    /*
     * store the resulting string in the linkedlist
     */
    if (maxLevel == 0)
    {
      /*
       * normal
       */
      ltmDrawerTable.put("fCheckInTable", tablePrinterText);
    } else
    {
      if (maxLevel == 1)
      {
        /*
         * maximum
         */
        ltmDrawerTable.put("fCheckInTableFull", tablePrinterText);
      }
    }

  }

  /**
   * Returns true when the line should be kept, despite the name. An empty filter keeps the line.
   * Otherwise the filter is a ";"-separated list of "Name=Value" pairs compared exactly with the
   * variable "f"+Name, and any single match keeps it. For example, "Mode=1;Mode=2" keeps the line
   * when fMode is "1" or "2". Pairs without "=" are ignored.
   */
  private boolean CheckLineFilter(final String lineFilter)
  {
    boolean isFiltered;
    isFiltered = false;
    /*
     * if the filter is not set
     */
    if (lineFilter.equals("") == true)
    {
      isFiltered = true;
    } else
    {
      /*
       * split the filter string in tokens
       */
      String[] filters = lineFilter.split(";");
      for (String onefilter : filters)
      {
        if (onefilter.contains("="))
        {
          String[] components;
          components = onefilter.split("=", -1);
          String fieldName;
          fieldName = "f" + components[0];
          String fieldValue;
          fieldValue = components[1];
          String currentValue;
          currentValue = mVariables.Get(fieldName);
          if (currentValue.equals(fieldValue))
          {
            isFiltered = true;
          }
        }
      }
    }
    return isFiltered;
  }

  /**
   * Writes a document file for mTypeToPrint, which must be set first. The file holds the current
   * variables and every line of the printer or SMS table whose type and filter match. Lines are
   * stored with their tags unresolved, and PrintDocument substitutes them later. Returns the
   * generated file name.
   */
  public String CreateDocument(boolean destIsSms)
  {
    /*
     * create the file name
     */
    mFileName = TcnDateTimeConversion.DTTimestamp + "-" + mTypeToPrint;
    /*
     * open the document
     */
    solraren.library.memdatabase.TcnTableJson tDataTable;
    tDataTable = new solraren.library.memdatabase.TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, destIsSms ? mSmsFilePath : mPrinterFilePath, mFileName, "data", "form-ttjtt-file", solraren.library.memdatabase.TcnTable.TcnSyncroTableType.tjttFile);
    solraren.library.memdatabase.TcnTable tableToPrint;
    if (destIsSms == false)
    {
      tableToPrint = Shared.sTablePrinterData;
    } else
    {
      tableToPrint = Shared.sTableSmsData;
    }
    /*
     * insert the type as first field
     */
    LinkedTreeMap ltmCurrentRecord;
    ltmCurrentRecord = new LinkedTreeMap();
    ltmCurrentRecord.put("fType", mTypeToPrint);
    /*
     * add the variables
     */
    ltmCurrentRecord.put("fVariables", mVariables.GetLinkedTreeMap());
    /*
     * add the first record
     */
    tDataTable.JsonRecordAddData(ltmCurrentRecord, false);
    /*
     * sort the document
     */
    tableToPrint.DoSortNumberIndex("fSortIndex");
    /*
     * scan the document table
     */
    ArrayList<LinkedTreeMap> lines = new ArrayList<LinkedTreeMap>();

    // Records are read through mSortIndex, filled by DoSortNumberIndex, so lines follow fSortIndex
    // order.
    for (int x = 0; x < tableToPrint.GetRecordCount(); x++)
    {
      // Type matching is by substring: a record is selected if its fType contains "All" or
      // contains mTypeToPrint. An empty type therefore selects every record.
      int idx = tableToPrint.mSortIndex.get(x);
      /*
       * load from input buffer the type
       */
      if ((tableToPrint.GetAsString(idx, "fType", "").contains("All")) || (tableToPrint.GetAsString(idx, "fType", "").contains(mTypeToPrint)))
      {
        if (CheckLineFilter(tableToPrint.GetAsString(idx, "fFilter", "")) == true)
        {
          // Table tags are expanded into ltmCurrentRecord, while the line keeps the tag itself.
          // PrintLine later meets the same tag and prints the stored table, so these checks must
          // match PrintLine's.
          String printerLine;
          printerLine = tableToPrint.GetAsString(idx, "fLine", "");
          String ctrlString;
          ctrlString = tableToPrint.GetAsString(idx, "fCtrl", "");
          /*
           * if the printer line is DRAWER-TABLE if yes create the table
           */
          if (printerLine.contains("[DRAWER-TABLE]"))
          {
            /*
             * create the drawer table
             */
            CreateDrawerTable(ltmCurrentRecord);
          }
          if (printerLine.contains("[DRAWER-FULL-TABLE]") || (printerLine.contains("[DRAWER-TABLE-FULL]")))
          {
            /*
             * create the drawer full table
             */
            CreateDrawerTableExtended(ltmCurrentRecord, 0);
          }
          if (printerLine.contains("[DRAWER-MAX-TABLE]") || (printerLine.contains("[DRAWER-TABLE-MAX]")))
          {
            /*
             * create the drawer max table
             */
            CreateDrawerTableExtended(ltmCurrentRecord, 1);
          }
          if (printerLine.contains("[DRAWER-FARES]"))
          {
            /*
             * create the drawer fares shortlist
             */
            CreateDrawerFares(ltmCurrentRecord, 0);
          }
          if (printerLine.contains("[DRAWER-FULL-FARES]") || (printerLine.contains("[DRAWER-FARES-FULL]")))
          {
            /*
             * create the drawer fares full list
             */
            CreateDrawerFares(ltmCurrentRecord, 1);
          }
          if (printerLine.contains("[DRAWER-PAYMENTS]"))
          {
            /*
             * create the drawer payments list
             */
            CreateDrawerPayments(ltmCurrentRecord);
          }
          if (printerLine.contains("[CHECKIN-TABLE]"))
          {
            CreateCheckInTable(ltmCurrentRecord, 0);
          }
          if (printerLine.contains("[CHECKIN-FULL-TABLE]") || (printerLine.contains("[CHECKIN-TABLE-FULL]")))
          {
            CreateCheckInTable(ltmCurrentRecord, 1);
          }
          LinkedTreeMap ltmLine;
          ltmLine = new LinkedTreeMap();
          ltmLine.put("fText", printerLine);
          ltmLine.put("fCtrl", ctrlString);
          lines.add(ltmLine);
        }
      }
    }
    ltmCurrentRecord.put("fLines", lines);
    /*
     * save
     */
    tDataTable.FileSave();
    /*
     * dispose
     */
    tDataTable.mDatabase.mMainTableList.remove(tDataTable);
    /*
     * return the filename
     */
    return mFileName;
  }

  public String DoCreatePrintDocument()
  {
    return CreateDocument(false);
  }

  public String DoCreateSmsDocument()
  {
    return CreateDocument(true);
  }


}
