/*
 * Keeps named tables in memory as lists of records, where each record is a list of field
 * name/value pairs, and loads and saves them through a pluggable main driver. Each TcnMemTable
 * adds itself to its database's MainTables when it is built. Most table accessors call TestActive
 * first, which calls Load whenever Active is false, so a closed table is reloaded on its next use.
 * Every add, set or field change is passed to the main driver and, for tables with DoSyncro, to
 * the sync driver. Outgoing HTTP requests are queued as files under RootDataPath/syncroBuffer by
 * WriteSyncroBufferFile and replayed by SendSyncroBufferFile, which deletes a file once it no
 * longer needs sending.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import solraren.library.debugger.TcnDebugger;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;
import solraren.library.utility.TcnDateTimeConversion;

public class TcnMemDatabase {

    /**
     * Used as the first part of every RecId that AddRecord generates, so devices sharing data
     * produce distinct ids.
     */
    static public String DeviceId = "";
    static public final String TABLE_TAG_TABLE = "Table";
    static public final String TABLE_TAG_FILEINFO = "Info";
    static public final String TABLE_TAG_HEADER = "Header";
    static public final String TABLE_TAG_DATA = "Data";
    static public final String TABLE_TAG_RECORD = "Record";

    /**
     * Only TABLE_DRIVER_XML is turned into a driver by SetMainDriver; any other value leaves
     * MainDriver as it was.
     */
    static public final int TABLE_DRIVER_NUL = 0;       //NULL
    static public final int TABLE_DRIVER_XML = 1;       //Usa il formato XML
    static public final int TABLE_DRIVER_BKD = 2;       //Usa il formato BinKeyData
    static public final int TABLE_DRIVER_FIO = 3;       //Usa il formato fileinfo/fileoutput


    /**
     * Base for everything on disk here: DeleteAllFiles removes it, BackupRootDirectory copies it
     * to a ".bak" sibling, and the request queue lives in its syncroBuffer subdirectory.
     */
    public String RootDataPath = "";
    TcnTableDriver MainDriver = null;
    TcnTableDriver SyncDriver = null;


    public String mApiUrl = "";             //Url del servizio formio da utilizzare
    public String mApiInstance = "";        //Nome dell'istanza del formio da utilizzare
    public String mApiDeviceId = "";
    public String FileExtension = "";


    /**
     * -1 means syncing is stopped and 0 means it is running; StartSyncroTables and
     * StopSyncroTables switch it, and every path through SendSyncroBufferFile and its callbacks
     * sets it back to 0.
     */
    private int mSendSyncroBufferFilePrescaler = -1;
    static final int tSendSyncroBufferFilePrescaler = 1;
    private int mRefreshSyncroTablesPrescaler = 0;

    /**
     * Filled by the TcnMemTable constructors rather than by this class; CloseAll and RemoveTable
     * work only on tables found in this list.
     */
    public List<TcnMemTable> MainTables = new ArrayList<>();
    public List<TcnMemTable> SyncTables = new ArrayList<>();

    public boolean ToBackup = false;


    /**
     * Kinds of place a table's data can come from.
     */
    public enum TcnMemTableSourceType {tmtsNONE, tmtsDBFILE, tmtsFILE, tmtsSTRING, tmtsURL};

    public TcnMemDatabase(String RootPath) {
        RootDataPath = RootPath;
    }

    /**
     * The URL is only stored here; the shown requests take their URI from the queued file.
     */
    public TcnMemDatabase(String RootPath, String ApiUrl) {
        this(RootPath);
        mApiUrl = ApiUrl;
    }



    //****************************************************************************************************************************
    //Gestioni della sincronizzazione delle tabelle
    //****************************************************************************************************************************
    public void StartSyncroTables() {
        mSendSyncroBufferFilePrescaler = 0;
    }
    public void StopSyncroTables() {
        mSendSyncroBufferFilePrescaler = -1;
    }
    public void RefreshSyncroAllTables() {
    }


    //****************************************************************************************************************************
    //Collegamento dei drivers per la gestione dei files
    //****************************************************************************************************************************
    public void SetMainDriver(int DriverType) {
        //Identifica il tipo di drivers ed instanzia i routine
        if (DriverType == TABLE_DRIVER_XML) MainDriver = new TcnTableDriverXml(this);
    }
    /**
     * Returns null until SetMainDriver has been called with a supported type.
     */
    public TcnTableDriver GetMainDriver() {
        return MainDriver;
    }
    /**
     * Removes every dot from the driver's extension, so ".xml" becomes "xml"; MainDriver must be
     * set first or this throws.
     */
    public String GetMainDriverFileExtension() {
        return MainDriver.mFileExtension.replace(".", "");
    }

    /**
     * The sync driver is built by the caller; when it is null, table changes are sent to the main
     * driver alone.
     */
    public void SetSyncDriver(TcnTableDriver Driver) {
        //Il driver per la sincronizzazione è instanziato da esterno...
        SyncDriver = Driver;
    }
    public TcnTableDriver GetSyncDriver() {
        return SyncDriver;
    }





    //****************************************************************************************************************************
    //Query dei files
    //****************************************************************************************************************************
    public void CloseAll() {
        // Close clears records with Force set, so a table that is not active is loaded once before
        // being cleared.
        for(TcnMemTable table: MainTables) {if(table!=null) table.Close();}
    }


    /**
     * Tables that are not registered are ignored; a registered one is closed before leaving the
     * list, so its records are released too.
     */
    public void RemoveTable(TcnMemTable table) {
        if(table == null) return;

        if(MainTables.indexOf(table)>=0) {
            table.Close();
            MainTables.remove(table);
        }

    }



    /**
     * Removes the whole root recursively, including any requests still queued in syncroBuffer; an
     * IOException is only printed.
     */
    public void DeleteAllFiles() {
        //Cancella la direttory principale
        try {
            FileUtils.deleteDirectory(new File(RootDataPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * The old backup is removed first, together with its contents, so the copy matches the
     * current data.
     */
    public void BackupRootDirectory() {
        // The backup sits next to the root with ".bak" appended, so "/data/db" is copied to
        // "/data/db.bak".
        File fx= new File(RootDataPath);
        File dx= new File(RootDataPath+".bak");
        FileUtils.deleteQuietly(dx);
        try {FileUtils.copyDirectory(fx, dx);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The message is written as-is; SendSyncroBufferFile later reads it back as lines, expecting
     * at least four: a method, the URI, the API key and the JSON body, in that order.
     */
    public void WriteSyncroBufferFile(String Message) {

        // The name is the current time in milliseconds, moved forward while a file or directory
        // with that name already exists.
        long Stamp = Calendar.getInstance().getTimeInMillis();
        // For example, if "1000.buf" already exists the loop tries "1001.buf", and so on until a
        // free name is found.
        File file = new File(RootDataPath, "/syncroBuffer/" +  String.valueOf(Stamp) +".buf" );
        while (file.exists()) file = new File(RootDataPath, "/syncroBuffer/" +  String.valueOf(++Stamp) +".buf" );
        TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFile " + file.getAbsolutePath(), false);
        // Newlines are shown as "|" so that a multi-line message stays on one log line.
        TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFile " + Message.replace("\n","|"), true);


        File Pr = file.getParentFile();
        // Creates syncroBuffer if it is missing, so the first queued request does not fail on a
        // missing directory.
        if (Pr!=null)Pr.mkdirs();
        if (file.exists() && file.isDirectory()) {
            TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFileDelete " + file.getAbsolutePath() +file.getName(), true);
            file.delete();
        }
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        // Write errors are logged and printed but not passed to the caller, who cannot tell
        // whether the request was queued.
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(Message);
        } catch (IOException e) {
            TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFileError1 " + file.getAbsolutePath() +file.getName(), true);
            e.printStackTrace();
        } finally {
            try {
                bufferedWriter.close();
            } catch (Exception e) {
                TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFileError2 " + file.getAbsolutePath() +file.getName(), true);
            }
        }
        // The count logged here covers every entry in the directory, so it shows how many requests
        // are still waiting.
        File[] Files = new File(RootDataPath + "/syncroBuffer/").listFiles();
        TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "WriteSyncroBufferFileOk " + file.getAbsolutePath() +file.getName()+ " FileNo:" + (Files == null ? 0 : Files.length), true);
    }




    /**
     * Returns true only when there is nothing to send, that is, the directory is missing or empty.
     * When files exist it returns false even after starting requests, because their results arrive
     * later in the callbacks.
     */
    public boolean SendSyncroBufferFile() {

        File[] Files = new File(RootDataPath + "/syncroBuffer/").listFiles();
        if(Files!=null) {
            TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "SendSyncroBufferFile " + Files.length);
            if (Files.length == 0) {
                mSendSyncroBufferFilePrescaler=0;
                return true;
            }


            // All requests for the directory are started in one pass, each on its own client
            // thread, without waiting for earlier ones to finish.
            for (final File file : Files) {
                if (file.isFile()) {
                    TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "SendSyncroBufferFile " + file.getName(), true);
                    List<String> Lines = null;
                    try {
                        // A file that cannot be read ends the whole pass at once; files after it
                        // wait for the next call.
                        Lines = FileUtils.readLines(file, "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                        mSendSyncroBufferFilePrescaler=0;
                        return false;
                    }
                    // A file with fewer than four lines cannot form a request, so it is deleted
                    // rather than retried forever.
                    if (Lines.size() > 3) {
                        String Method = Lines.get(0);
                        String Uri = Lines.get(1);
                        String ApiKey = Lines.get(2);
                        String Json = Lines.get(3);

                        // The file is final so the callbacks can delete it once its outcome is
                        // known; until then it stays queued and a later pass can send it again.
                        new TcnTcpIpHttpClientThread(Uri, ApiKey, Json) {
                            @Override
                            protected void OnRxSuccess(StatusLine Status, String ResponseText, Map<String, String> Header) {
                                file.delete();
                                TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "SendSyncroBufferFile OK", true);
                                mSendSyncroBufferFilePrescaler=0;
                            }
                            @Override
                            protected void OnRxFail(StatusLine Status, String ResponseText) {
                                // 503 and 404 leave the file in place so it is sent again on a
                                // later pass; every other failure status deletes it.
                                if(Status.getStatusCode() != 503 && Status.getStatusCode() != 404) {
                                    file.delete(); //Errore non ritentabile
                                }
                                TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "SendSyncroBufferFile KO", true);
                                mSendSyncroBufferFilePrescaler=0;
                            }
                            @Override
                            protected void OnRxTimeOut( ) {
                                TcnDebugger.TcnDebuggerLog("TcnMemDatabase", "SendSyncroBufferFile TO", true);
                                mSendSyncroBufferFilePrescaler=0;
                            }
                        };
                    } else {
                        file.delete();
                        mSendSyncroBufferFilePrescaler=0;
                    }

                } else { //Non e' un file
                    // A directory entry is removed (File.delete succeeds only if it is empty) and
                    // the loop stops, so any later files wait for the next call.
                    file.delete();
                    mSendSyncroBufferFilePrescaler=0;
                    break;
                }
            }
            return false;
        } else {
            mSendSyncroBufferFilePrescaler=0;
            return true;
        }
    }






    /**
     * Lists everything under path recursively, directories as well as files, with each directory
     * listed before its contents; path must name a readable directory, or listFiles returns null.
     */
    public static List<File> ListTables(String path) {
        File root = new File(path);
        List<File> files = new ArrayList<File>();
        File[] list = root.listFiles();
        files.addAll(Arrays.asList(list));

        for (File f : list) {
            if (f.isFile()) continue;
            if (f.isDirectory()) {
                files.addAll(ListTables(f.getAbsolutePath()));
            }
        }
        return files;
    }




















    /**
     * A name/value pair kept in a table's Header list, found by Index in HeaderSetAsString and
     * HeaderGetAsString.
     */
    public static class TcnMemHeaderItem {

        public String Index = "";
        public String Value = "";

        public TcnMemHeaderItem(String index, String value) {
            Index = index;
            if(!value.equals(null)) Value = value;
        }
    }
    /**
     * One field of a record. Because a record is a plain list of these, fields keep their
     * insertion order and names are not forced to be unique; every lookup by name returns the
     * first match.
     */
    public static class TcnMemRecordItem {
        public String FieldName = "";
        public String Value = "";

        public TcnMemRecordItem(String value) {
            if(!value.equals(null)) Value = value;
        }

        public TcnMemRecordItem(String name, String value) {
            FieldName = name;
            // A null value leaves Value as the empty string.
            if(value != null) Value = value;
        }

        public String GetValue() {
            return Value;
        }
    }

    /**
     * A field definition kept in a table's Fields; entries with Key set are the ones FieldKeys
     * returns.
     */
    public static class TcnMemFieldItem {
        public String Name = "";
        public String Param = "";
        public boolean Key = false;

        public TcnMemFieldItem(String name) {
            Name = name;
            Key = false;
            Param = "";
        }

        public TcnMemFieldItem(String name, boolean key, String param) {
            Name = name;
            Key = key;
            if(!param.equals(null)) Param = param;
        }

        public String GetName() {
            return Name;
        }
    }




    /**
     * A table is a list of records plus header items and field definitions. Loading, saving and
     * file naming are handled by the database's MainDriver, which must be set before a table is
     * used.
     */
    public static class TcnMemTable  {
        //Nome del files da gestire di norma coincide con il nome del file ma per servizi esterni puo' essere diverso
        public String FileName;
        public String FilePath;
        public TcnMemDatabase mMemDatabase;
        /**
         * Set by FindRecNo and the Find* methods to the position of the last matching record, or
         * to -1 when nothing matched.
         */
        public int Cursor ;

        //Data/ora dell'ultimo salvataggio
        public String Timestamp = "";
        public boolean DoSyncro;

        //Contiene il percorso nel database per dei formiobjects
        public String FormioQueryPath = "";

        public String RootExtension = "";
        public String FileSuffix = "";              //Suffisso per distinguere lo stesso file

        public ArrayList<TcnMemFieldItem> Fields = new ArrayList<>();
        public ArrayList<TcnMemHeaderItem> Header = new ArrayList<>();
        public ArrayList<String> KeyNames = new ArrayList<>();
        public ArrayList<String> KeyValues = new ArrayList<>();
        /**
         * Answer holds the same record lists as Records, not copies, so editing a row reached
         * through Answer also changes Records.
         */
        public ArrayList<ArrayList<TcnMemRecordItem>> Records = new ArrayList<>();
        public ArrayList<ArrayList<TcnMemRecordItem>> Answer = new ArrayList<>();
        /**
         * Counts per table object and is left-padded to six digits in each RecId, keeping ids
         * distinct within one millisecond.
         */
        private int RecIDCounter = 0;

        //Puntatori agli elementi ordinati...
        public List<Integer> Index = new ArrayList<>();

        public boolean Active = false;

        public boolean AddRecordTimestamp = true;
        /**
         * Set to true at the start of each change and set back to false in the shown methods only
         * when no save is requested.
         */
        public boolean Busy = false;


        public String mApiServiceId = ""; //Id del servizio web da utilizzare (similare alla tabella)
        public boolean mLoaded = false;

        /**
         * Built anew from Fields on every call, so calling it inside a loop repeats the whole scan
         * each time.
         */
        public ArrayList<String> FieldNames() {
            ArrayList<String> names = new ArrayList<>();
            for(TcnMemFieldItem N: Fields) names.add(N.Name);
            return names;
        }

        public ArrayList<String> FieldKeys() {
            ArrayList<String> names = new ArrayList<>();
            for(TcnMemFieldItem N: Fields) {
                if(N.Key == true) names.add(N.Name);
            }
            return names;
        }


        /**
         * Collects the values of one record in field order and returns an empty list when RecIndex
         * is past the end; unlike most accessors it does not load the table first.
         */
        public ArrayList<String> GetRecordValuesAsNewStringList(int RecIndex, int Start) {
            ArrayList<String> values = new ArrayList<>();
            if(Records.size()> RecIndex){
                for(TcnMemRecordItem V: Records.get(RecIndex)) values.add(V.Value);
            }
            return values;
        }



        //Costruttori
        public TcnMemTable(TcnMemDatabase MemDatabase, String FilePath, String FileName, String FormioQueryPath, boolean DoSyncro ) {
            this.FileName = FileName;
            this.FilePath = FilePath;
            this.FormioQueryPath = FormioQueryPath;
            this.DoSyncro = DoSyncro;
            this.mMemDatabase = MemDatabase;
            // Registers the new table in the database, so building the same table twice leaves two
            // entries in MainTables.
            MemDatabase.MainTables.add(this);
        }
        public TcnMemTable(TcnMemDatabase MemDatabase, String FilePath,  String FileName, boolean DoSyncro) {
            this.FileName = FileName;
            this.FilePath = FilePath;
            this.DoSyncro = DoSyncro;
            this.mMemDatabase = MemDatabase;
            MemDatabase.MainTables.add(this);

        }

        /**
         * Element 0 is the file path and element 1 the file name; the array needs at least two
         * elements.
         */
        public TcnMemTable(TcnMemDatabase MemDatabase, String[] SubPatAndName, boolean DoSyncro) {
            this(MemDatabase, SubPatAndName[0], SubPatAndName[1], DoSyncro);

        }
        public boolean Load() {

            // Loading is done entirely by the main driver, which fills this table's records.
            mMemDatabase.MainDriver.Load(this);
            return false;

        }



        public boolean Save() {
            // The timestamp is set before the driver saves, so the saved data carries the time of
            // this save.
            Timestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date() );
            return mMemDatabase.MainDriver.Save(this);
        }


        public boolean TestFileExists() {
            return  mMemDatabase.MainDriver.TestFileExists(this);
        }


        public ArrayList<String> GetTableList(String FieldName, String FieldValue, boolean Trim) {
            return mMemDatabase.MainDriver.GetTableList(this, FieldName, FieldValue, Trim);
        }

        public ArrayList<String> GetTableList(boolean Trim) {
            return mMemDatabase.MainDriver.GetTableList(this, Trim);
        }


        public int GetTableLastIndex() {
            return mMemDatabase.MainDriver.GetTableLastIndex(this);
        }


        public void DeleteFile() {
            mMemDatabase.MainDriver.DeleteFile(this);
        }


        public String GetFileFullName() {
            return mMemDatabase.MainDriver.GetFileFullName(this);
        }

        public void SetFileSuffix(String FileSuffix) {
            // Setting the same suffix does nothing; a different one closes the table, so its next
            // access loads again through the driver.
            if(FileSuffix.equals(this.FileSuffix)) return;
            this.FileSuffix = FileSuffix;
            Close();
        }

        public String GetFileSuffix() {
            return this.FileSuffix;
        }


        //Restituisce i valori del record come nuova lista di stringhe
        public ArrayList<String> GetRecordValuesAsNewStringList(int RecNo) {
            if(Records.size()>RecNo){
                return GetRecordValuesAsNewStringList(RecNo, Records.get(RecNo).size());
            }
            return new ArrayList<>();
        }


        /**
         * Copies each key field's value from the record into KeyValues at the same position as in
         * KeyNames. The field's index in Fields is used as its position in the record, and
         * KeyValues must already hold an entry for every key name, because set does not grow the
         * list.
         */
        public void UpdateKeyValues(int RecNo) {
            if(RecNo  >= Records.size()) return;
            ArrayList<TcnMemRecordItem> Rec = Records.get(RecNo);
            for(int i=0; i< KeyNames.size(); i++) {
                String key= KeyNames.get(i);
                int f = FieldNames().indexOf(key);
                if(f >=0 ) KeyValues.set(i, Rec.get(f).Value);
            }

        }


        /**
         * With Force the table is loaded first if it is not active, and only then cleared.
         */
        public void ClearRecords(boolean Force) {
            if(Force) TestActive();
            Records.clear();
        }
        public void ClearRecords() {
            ClearRecords(false);
        }

        public void Remove() {
            mMemDatabase.RemoveTable(this);
        }



        //Procedura per aggiungere un elemento ad un documento xml
        public void AddElementValue(Document Document, Element PageElement, String TagName, String Value) {
            Element E = Document.createElement(TagName );
            E.appendChild(Document.createTextNode(Value) );
            PageElement.appendChild(E);
        }







        /**
         * Lazy loading: any accessor that calls this triggers Load on first use, and again after
         * Close.
         */
        private void TestActive() {if(!Active) Load();}
        /**
         * Empty hooks that subclasses can override.
         */
        protected void OnAfterFirstLoad() {}
        protected void OnAfterSyncronized() {}
        public int GetRecordCount() {TestActive();return Records.size();}
        /**
         * Clearing before setting Active to false means the next accessor call loads fresh data.
         */
        public void Close() {
            ClearRecords(true);Active = false;
        }
        /**
         * Rows whose field is missing or not a number add 0, so values "3", "x" and "4" give a
         * total of 7.
         */
        public int GetAsIntegerTotal(String FieldName, ArrayList<ArrayList<TcnMemRecordItem>> Answer) {
            TestActive();int T = 0;for(int i=0;i<Answer.size();i++) T = T + GetAsInteger(i, FieldName, 0, Answer );return T;
        }
        public int GetAsIntegerTotal(String FieldName) {
            return GetAsIntegerTotal(FieldName, Records);
        }
        public int GetFieldsCount(int RecNo) {
            TestActive();
            if(Records.size()<=RecNo) return 0;
            return Records.get(RecNo).size();
        }
        public String GetFieldName(int RecNo, int FieldNo) {
            TestActive();
            if(Records.size()<=RecNo) return "";
            if(Records.get(RecNo).size()<=FieldNo) return "";
            return Records.get(RecNo).get(FieldNo).FieldName;
        }
        public String GetFieldValue(int RecNo, int FieldNo) {
            TestActive();
            if(Records.size()<=RecNo) return "";
            if(Records.get(RecNo).size()<=FieldNo) return "";
            return Records.get(RecNo).get(FieldNo).Value;
        }
        /**
         * Linear search by name; returns -1 when the record has no such field.
         */
        private int GetFieldNo(ArrayList<TcnMemRecordItem> Record, String FieldName) {
            int i=0;
            for( TcnMemRecordItem X: Record) {
                if( X.FieldName.equals(FieldName) ) return i; else i=i+1;
            }
            return -1;
        }
        /**
         * Returns the first field with this name; it does not load the table, so callers pass a
         * record they already hold.
         */
        public String GetFieldValue(ArrayList<TcnMemRecordItem> Record, String FieldName, String Default) {
            for( TcnMemRecordItem X: Record) {
                if( X.FieldName.equals(FieldName) ) return X.Value;
            }
            return Default;
        }
        /**
         * Returns false without calling the hook when the value is unchanged. A change, or a new
         * field appended when Create is set, returns true and notifies the drivers through
         * OnAfterSetField.
         */
        private boolean SetFieldValue(ArrayList<TcnMemRecordItem> Record, String FieldName, String Value, boolean Create, boolean Syncro) {
            for(TcnMemRecordItem X: Record) {
                if( X.FieldName.equals(FieldName) ) {
                    if(X.Value.equals(Value)) return false; else X.Value = Value;
                    OnAfterSetField(Record, FieldName, Value, Syncro);
                    return true;
                }
            }

            if(Create) {
                Record.add(new TcnMemRecordItem(FieldName, Value) );
                OnAfterSetField(Record, FieldName, Value, Syncro);
                return true;
            }
            return false;

        }
        /**
         * Always passes Syncro as true, so changes made through this overload also reach the sync
         * driver when the table has DoSyncro.
         */
        private boolean SetFieldValue(ArrayList<TcnMemRecordItem> Record, String FieldName, String Value, boolean Create) {
            return SetFieldValue(Record, FieldName, Value, Create, true);
        }

        /**
         * Scans Records in order and returns the first record whose field equals Value; a record
         * without the field is compared as "", so Value "" also matches records that lack it.
         */
        public int FindRecNo(String FieldName, String Value) {
            TestActive();
            Cursor=0;
            for( ArrayList<TcnMemRecordItem> Rec: Records) {
                if(  this.GetFieldValue(Rec, FieldName, "").equals(Value) ) return Cursor; else Cursor=Cursor+1;
            }
            return -1;
        }




        /**
         * The list can be Records or Answer; any RecNo past its end, including any RecNo at all
         * for an empty list, returns Default.
         */
        public String GetAsString(int RecNo, String FieldName, String Default, ArrayList<ArrayList<TcnMemRecordItem>> Answer) {
            TestActive();if(RecNo > Answer.size()-1) return Default;
            return  GetFieldValue(Answer.get(RecNo), FieldName, Default);
        }
        public String GetAsString(int RecNo, String FieldName, String Default) {
            return GetAsString(RecNo, FieldName, Default, Records);
        }
        public String GetAsString(int RecNo, String FieldName) {
            return GetAsString(RecNo, FieldName, "");
        }
        public String GetAsString(String FieldName) {
            return GetAsString(0, FieldName, "");
        }




        public boolean SetAsString(int RecNo, String FieldName, String Value, boolean Create, boolean Save) {
            // With Create set, a missing field is appended to the record; the result is true only
            // when a value actually changed or was added.
            TestActive();Busy = true;if(RecNo > Records.size()-1) return false;
            boolean R = SetFieldValue(Records.get(RecNo), FieldName, Value, Create);if(Save) Save(); else Busy = false; return R;
        }
        /**
         * On an empty table with Create, a record is first added with this value, so the following
         * set sees an equal value and returns false. For example, SetAsString("A", "1", true,
         * false) on an empty table creates a record holding RecId and A=1 but returns false.
         */
        public boolean SetAsString(String FieldName, String Value, boolean Create, boolean Save) {
            TestActive();
            if( (!( Records.size()>0)) && Create ) {
                AddRecord(new String[]{FieldName}, new String[]{Value}, false);
            }
            return SetAsString(0, FieldName, Value, Create, Save);
        }



        /**
         * A missing field reads as "", which fails to parse, so it returns Default just as a
         * non-numeric value does.
         */
        public int GetAsInteger(int RecNo, String FieldName, int Default, ArrayList<ArrayList<TcnMemRecordItem>> Answer ) {
            TestActive();
            if(RecNo > Answer.size()-1) return Default;
            try {
                String S = GetFieldValue(Answer.get(RecNo), FieldName, "");
                return Integer.parseInt(S);
            } catch (NumberFormatException e) {
                return Default;
            }
        }

        public int GetAsInteger(int RecNo, String FieldName, int Default) {
            return GetAsInteger(RecNo, FieldName, Default, Records);
        }
        public int GetAsInteger(int RecNo, String FieldName) {
            return GetAsInteger(RecNo, FieldName, 0);
        }


        public int GetAsInteger(String FieldName) {
            return GetAsInteger(0, FieldName, 0);
        }



        /**
         * Case-insensitive: "TRUE" gives true, while "yes" or a missing field gives Default.
         */
        public boolean GetAsBoolean(int RecNo, String FieldName, boolean Default) {
            String S=GetAsString(RecNo, FieldName, "");
            if(S.toLowerCase().equals("true")) return true;
            if(S.toLowerCase().equals("false")) return false;
            return Default;
        }

        public boolean GetAsBoolean(int RecNo, String FieldName) {
            return GetAsBoolean(RecNo, FieldName, false);
        }



        /**
         * Returns Default only when no record has KeyField equal to KeyValue; a found record
         * without ValueField also gives Default.
         */
        public String FindAsString(String KeyField, String ValueField, String KeyValue, String Default) {
            Cursor = FindRecNo(KeyField, KeyValue);
            if(Cursor<0) return Default; else return GetFieldValue(Records.get(Cursor), ValueField, Default);

        }
        /**
         * Follows the key/value table layout, where each record has an "Index" field holding the
         * key and a "Value" field holding the data.
         */
        public String FindAsStringIndex(String Value, String Default) {
            return FindAsString("Index", "Value", Value, Default);
        }
        public String FindAsStringIndex(String Value) {
            return FindAsString("Index", "Value", Value, "");
        }

        public int FindAsInteger(String KeyField, String ValueField, String KeyValue, int Default) {
            Cursor = FindRecNo(KeyField, KeyValue);
            if(Cursor<0)  return Default;
            else {
                try {
                    String S = GetFieldValue(Records.get(Cursor), ValueField, "");
                    return Integer.parseInt(S);
                } catch (NumberFormatException e) {return Default;}
            }
        }
        public int FindAsIntegerIndex(String Value, int Default) {
            return FindAsInteger("Index", "Value", Value, Default);
        }
        public int FindAsIntegerIndex(String Value) {
            return FindAsIntegerIndex(Value, 0);
        }

        /**
         * FindAsString is called only to set Cursor. The found record is then rendered whole, for
         * example "RecId=D1-1000-000000;Index=a;Value=b;".
         */
        public String FindAsStringSplittedRecord(String KeyField, String KeyValue, String Default) {
            String S="";
            FindAsString(KeyField, "Value", KeyValue, "");
            if(Cursor<0) return Default; else {
                for(TcnMemRecordItem RR : Records.get(Cursor)) {
                    S=S+RR.FieldName+"="+RR.Value+";";
                }
            }
            return S;
        }



        /**
         * Keeps only fields whose names start with Prefix and strips it, so prefix "p_" over
         * p_x=1, q=2, p_y=3 gives "x=1;y=3;".
         */
        public String GetValuesPrefixSplitted(int RecNo, String Prefix) {
            TestActive();
            int rs = Records.size();
            String S="";
            if(rs <= RecNo) return ""; else {
                for(TcnMemRecordItem RR : Records.get(RecNo)) {
                    if (RR.FieldName.startsWith(Prefix)) {
                        int pl = Prefix.length();
                        String l = RR.FieldName.substring(pl);
                        S=S+l+"="+RR.Value+";";
                    }
                }
            }
            return S;
        }




        /**
         * Default is used only when no record matches; a matching record gives true only for
         * "true" in any case and false for anything else.
         */
        public boolean FindAsBoolean(String KeyField, String ValueField, String KeyValue, boolean Default) {
            Cursor = FindRecNo(KeyField, KeyValue);
            if(Cursor<0) return Default; else return GetFieldValue(Records.get(Cursor), ValueField, "").toLowerCase().equals("true");
        }
        public boolean FindAsBooleanIndex(String Value, boolean Default) {
            return FindAsBoolean("Index", "Value", Value, Default);
        }

        /**
         * Updates the first record whose KeyField matches, adding ValueField to it if missing.
         * When no record matches and Create is set, a new record is appended. It returns true only
         * when something changed and Save was requested, and only then is the table saved.
         */
        public boolean SetAsString(String KeyField, String ValueField, String KeyValue, String Value, boolean Create, boolean Save) {
            TestActive();
            boolean F=false, R=false;for( ArrayList<TcnMemRecordItem> Rec: Records) {if( GetFieldValue(Rec, KeyField, "").equals(KeyValue) ) {F=true;R=SetFieldValue(Rec, ValueField, Value, true);break;}}
            if(!F && Create) {AddRecord(new String[]{KeyField, ValueField}, new String[]{KeyValue, Value}, false); R=true;}
            if(R && Save) {Save(); return true;}
            return false;
        }

        public boolean SetAsStringIndex(String KeyValue, String Value, boolean Create, boolean Save) {
            return SetAsString("Index", "Value", KeyValue, Value, Create, Save);
        }




        /**
         * Stores booleans as the text "true" or "false", the form that FindAsBoolean and
         * GetAsBoolean read back.
         */
        public boolean SetAsBoolean(String KeyField, String ValueField, String KeyValue, boolean Value, boolean Create, boolean Save) {
            return SetAsString(KeyField, ValueField, KeyValue, Value?"true":"false", Create, Save);
        }





        /**
         * The main driver is always told of a change when it is set; the sync driver is told only
         * when Syncro is true for this call, the table has DoSyncro, and a sync driver is set.
         */
        protected void OnAfterAddRecord(ArrayList<TcnMemRecordItem> Record, boolean Syncro) {
            if(mMemDatabase.MainDriver!=null) mMemDatabase.MainDriver.OnAfterAddRecord(this, Record);
            if(Syncro) if(DoSyncro) if(mMemDatabase.SyncDriver!=null) mMemDatabase.SyncDriver.OnAfterAddRecord(this, Record);
        }
        protected void OnAfterSetRecord(ArrayList<TcnMemRecordItem> Record, boolean Syncro) {
            if(mMemDatabase.MainDriver!=null) mMemDatabase.MainDriver.OnAfterSetRecord(this, Record);
            if(Syncro) if(DoSyncro) if(mMemDatabase.SyncDriver!=null) mMemDatabase.SyncDriver.OnAfterSetRecord(this, Record);
        }
        protected void OnAfterSetField(ArrayList<TcnMemRecordItem> Record, String FieldName, String Value, boolean Syncro) {
            if(mMemDatabase.MainDriver!=null) mMemDatabase.MainDriver.OnAfterSetField(this, Record, FieldName, Value);
            if(Syncro) if(DoSyncro) if(mMemDatabase.SyncDriver!=null) mMemDatabase.SyncDriver.OnAfterSetField(this, Record, FieldName, Value);
        }
        /**
         * Unlike the other hooks this does not check MainDriver, so deleting a record needs a main
         * driver.
         */
        protected void OnBeforeDelRecord(int RecNo) {
            mMemDatabase.MainDriver.OnBeforeDelRecord(this, RecNo);
        }


        /**
         * When both AddTime and AddRecordTimestamp are true, a RecId field is placed first. With
         * DeviceId "D1", time 1000 ms and counter 7 it reads "D1-1000-000007". Names and values
         * are paired only up to the shorter list, so 3 names and 2 values give 2 fields.
         */
        public void AddRecord(ArrayList<String> FieldNames, ArrayList<String> FieldValues, boolean Save, boolean Syncro, boolean AddTime) {
            TestActive();Busy = true;
            ArrayList<TcnMemRecordItem> Record = new ArrayList<TcnMemRecordItem>();

            if(AddTime && AddRecordTimestamp) {
                Record.add(new TcnMemRecordItem("RecId", DeviceId+"-"+String.valueOf(Calendar.getInstance().getTimeInMillis())+"-" + StringUtils.leftPad(String.valueOf(RecIDCounter), 6,"0")));
                RecIDCounter++;
            }

            for(int i=0; i<Math.min(FieldNames.size(), FieldValues.size()); i++) {
                Record.add(new TcnMemRecordItem(FieldNames.get(i), FieldValues.get(i)));
            }
            Records.add(Record);         //Aggiunge il record alla lista di record
            OnAfterAddRecord(Record, Syncro);
            if(Save) Save();  else Busy = false;
        }
        public void AddRecord(String[] FieldNames, String[] FieldValues, boolean Save, boolean Syncro, boolean AddTime) {
            AddRecord(new ArrayList<String>(Arrays.asList(FieldNames)), new ArrayList<String>(Arrays.asList(FieldValues)), Save, Syncro, AddTime);
        }
        /**
         * Field order in the new record follows the map's iteration order.
         */
        public void AddRecord(Map<String, String> Values, boolean Save, boolean Syncro, boolean AddTime) {
            ArrayList<String> FieldNames = new ArrayList<String>();
            ArrayList<String> FieldValues = new ArrayList<String>();
            for (Map.Entry<String, String> entry : Values.entrySet()) {
                FieldNames.add(entry.getKey());
                FieldValues.add(entry.getValue());
            }
            AddRecord(FieldNames, FieldValues, Save, Syncro, AddTime);
        }
        public void AddRecord(ArrayList<String> FieldNames, ArrayList<String> FieldValues, boolean Save) {
            AddRecord(FieldNames, FieldValues, Save, true, true);
        }
        public void AddRecord(String[] FieldNames, String[] FieldValues, boolean Save) {
            AddRecord(FieldNames, FieldValues, Save, true, true);
        }




        /**
         * Each field is written with Create set, so missing fields are appended. Per-field notices
         * always go out with Syncro true; only the final OnAfterSetRecord uses this call's Syncro.
         * RecNo must be an existing record, since Records.get is called on it.
         */
        public void SetRecord(int RecNo, ArrayList<String> FieldNames, ArrayList<String> FieldValues, boolean Save, boolean Syncro) {

            TestActive();
            Busy = true;

            for(int i=0; i<Math.min(FieldNames.size(), FieldValues.size()); i++) {
                SetAsString(RecNo, FieldNames.get(i), FieldValues.get(i), true, false);
            }
            OnAfterSetRecord(Records.get(RecNo), Syncro);
            if(Save) Save(); else Busy = false;
        }
        public void SetRecord(int RecNo, Map<String, String> Values, boolean Save, boolean Syncro) {
            ArrayList<String> FieldNames = new ArrayList<String>();
            ArrayList<String> FieldValues = new ArrayList<String>();
            for (Map.Entry<String, String> entry : Values.entrySet()) {
                FieldNames.add(entry.getKey());
                FieldValues.add(entry.getValue());
            }
            SetRecord(RecNo, FieldNames, FieldValues, Save, Syncro);
        }


        /**
         * The driver is notified while the record is still at RecIndex. The record list is emptied
         * before removal, so any alias held in Answer becomes an empty record too.
         */
        public void RecordDelete(int RecIndex, boolean Save) {
            TestActive();Busy = true;if(RecIndex > Records.size()-1) return;
            OnBeforeDelRecord(RecIndex); //Per notificare l'operazione
            Records.get(RecIndex).clear();
            Records.remove((RecIndex));
            if(Save) Save(); else Busy = false;
        }
        /**
         * Unlike ClearRecords, this saves the empty table at once.
         */
        public void Clear() {
            TestActive();Records.clear();Save();
        }


        /**
         * Builds Index by insertion: each record goes in before the first indexed record with a
         * greater value, so equal values keep their original order. For values "b", "a", "b" the
         * steps give [0], then [1,0], then [1,0,2]. Comparison is by String.compareTo, so "10"
         * sorts before "9".
         */
        public boolean SortIndex(String FieldName) {
            TestActive();
            Index.clear();
            int C=0;
            for(ArrayList<TcnMemRecordItem> t : Records) {
                String T = GetFieldValue(t,FieldName,"");
                boolean b=false;
                if(Index.size()!=0) for(int k=0; k<Index.size(); k++)  {
                    ArrayList<TcnMemRecordItem> R=Records.get(Index.get(k));
                    String Tr=GetFieldValue(R,FieldName,"");
                    if(T.compareTo(Tr)<0) {
                        Index.add(k, C);
                        b = true;
                        break;
                    }
                } else {
                    Index.add(C);
                    b = true;
                }
                if(b==false) Index.add(C);
                C=C+1;
            }
            return true;
        }

        /**
         * Updates the first header item with this Index or appends a new one; it always returns
         * true.
         */
        public boolean HeaderSetAsString(String Index, String Value, boolean Save) {
            TestActive();
            int p=0;for(p=0; p< Header.size();p=p+1) if(Header.get(p).Index.equals(Index)) break;
            if(p >= Header.size()) Header.add(new TcnMemHeaderItem(Index, Value));
            else Header.get(p).Value = Value;
            if(Save) Save();
            return true;

        }
        public String HeaderGetAsString(String Index) {
            TestActive();
            int p=0;for(p=0; p<Header.size(); p=p+1) if(Header.get(p).Index.equals(Index)) break;
            if(p >= Header.size()) return ""; else return Header.get(p).Value;
        }
        /**
         * A missing item reads as "", so it gives 0, the same as a non-numeric value.
         */
        public int HeaderGetAsInteger(String Index) {
            try {
                return Integer.parseInt(HeaderGetAsString(Index));
            } catch (NumberFormatException e) {return 0;}
        }

        /**
         * Exact match; records without the field compare as "", so FieldValue "" selects them as
         * well.
         */
        public void QueryWhere(String FieldName, String FieldValue) {
            //Esegue una query in memoria
            TestActive();
            Answer.clear();
            for( ArrayList<TcnMemRecordItem> R: Records) { if(this.GetFieldValue(R, FieldName, "").equals(FieldValue)) Answer.add(R); }
        }

        /**
         * Substring match, so an empty FieldValue selects every record.
         */
        public void QueryContains(String FieldName, String FieldValue) {
            //Esegue una query in memoria
            TestActive();
            Answer.clear();
            for( ArrayList<TcnMemRecordItem> R: Records) { if(this.GetFieldValue(R, FieldName, "").contains(FieldValue)) Answer.add(R); }
        }


        /**
         * The source record list itself is added, not a copy, so without Delete both tables share
         * it. The bounds check goes through GetRecordCount, which loads the source table if
         * needed.
         */
        public boolean AddSourceRecord(TcnMemTable Table,  int RecNo, boolean Delete, boolean Save ) {
            TestActive();
            if(RecNo > Table.GetRecordCount()-1) return false;
            Records.add(Table.Records.get(RecNo));
            if(Delete) Table.Records.remove(RecNo);
            if(Save) {Save();Table.Save();}
            return true;
        }

        /**
         * Each record is written as name:value; pairs and ends with "\n\r".
         */
        public String GetAsTextTable() {
            TestActive();
            String S = "";
            for(ArrayList<TcnMemRecordItem> R: Records) {
                for(TcnMemRecordItem r : R ) S = S + r.FieldName +":"+ r.Value+";";
                S = S + "\n\r";
            }
            return S;
        }



        /**
         * Fields named RenameFieldName are written under RenameFieldValue instead. Each record
         * becomes a HashMap, so JSON key order is not kept and a later field with the same name
         * replaces an earlier one.
         */
        public String ToJsonArray(String RenameFieldName, String RenameFieldValue) {
            List<Map<String, String>> List = new ArrayList<>();
            for(ArrayList<TcnMemRecordItem> R: Records) {
                Map<String, String> M = new HashMap<>();
                for(TcnMemRecordItem r : R ) {
                    M.put(r.FieldName.equals(RenameFieldName) ? RenameFieldValue : r.FieldName, r.Value);
                }
                List.add(M);
            }

            return new Gson().toJson(List);
        }



        /**
         * When a record repeats a field name, the last value wins.
         */
        public Map<String, String> RecordToHashMap(ArrayList<TcnMemRecordItem> R) {
            Map<String, String> M = new HashMap<>();
            for(TcnMemRecordItem r : R ) M.put(r.FieldName, r.Value);
            return M;
        }


    }



}
