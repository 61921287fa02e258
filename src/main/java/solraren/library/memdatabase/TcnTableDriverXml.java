/*
 * Stores a table as an XML file, reading its header and records into memory and writing them back.
 * LoadExecute reads the file through TcnXmlParser and replaces the table's Header and Records with
 * what it finds. SaveExecute builds a DOM of Table > Info, an optional Header, and Data > Record,
 * then writes it to the same path. TestFileExists reports a file only when the parser returns
 * non-empty text for it.
 */
package solraren.library.memdatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnParser;

public class TcnTableDriverXml extends TcnTableDriver{

    public TcnTableDriverXml(TcnMemDatabase owner){
        super(owner);
        mFileExtension=".xml";
    }

    public boolean LoadExecute(TcnMemDatabase.TcnMemTable owner){
        // For example, RootDataPath "/data", RootExtension "/db", FilePath "cfg", FileName "Tab"
        // and FileSuffix "1" give "/data/db/cfg/Tab1.xml".
        String Filename=owner.mMemDatabase.RootDataPath+owner.RootExtension+"/"+owner.FilePath+
                "/"+owner.FileName+owner.FileSuffix+mFileExtension;

        File FileToOpen=new File(Filename);

        TcnParser.TcnXmlParser parser=new TcnParser.TcnXmlParser();
        String xml_string=parser.getXmlFromFile(Filename);

            // Active and Timestamp are set before the content check, so they are updated even when
            // the load fails. For a missing file, lastModified returns 0.
            owner.Active = true;
            owner.Timestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(FileToOpen.lastModified()));

        // An empty or unparsable file empties the table rather than keeping stale data.
        if(xml_string.equals("")){
            owner.Records.clear();
            owner.Header.clear();
            return false;
        }

        // Newlines and tabs between tags are removed so layout whitespace is not read into values.
        xml_string=xml_string.replaceAll(">[\n\t]+<","><");

        Document doc = parser.getDomElement(xml_string);

        if(doc==null){
            owner.Records.clear();
            owner.Header.clear();
            return false;
        }


        NodeList nl;
        NodeList ndList;
        Element e;

        // Header and Records are always replaced by those in the file, even when it has none.
        nl = doc.getElementsByTagName("Header");
        owner.Header.clear();
        if (nl.getLength() > 0) {
            // All Header elements in the document feed one Header list, in document order.
            for (int i = 0; i < nl.getLength(); i++) {
                e = (Element) nl.item(i);
                ndList = e.getChildNodes();
                for(int j=0; j<ndList.getLength();j++) {
                    String NodeName = ndList.item(j).getNodeName();
                    // Each child's text is overwritten with what getXmlValue returns for that name
                    // within the Header element. That text is then stored.
                    ndList.item(j).setTextContent(parser.getXmlValue(e, NodeName));
                    // DOM names text nodes "#text". Skipping them drops the text between elements
                    // and keeps only named fields.
                    if (!NodeName.equals("#text")) {
                        owner.Header.add(new TcnMemDatabase.TcnMemHeaderItem(NodeName,
                                ndList.item(j).getTextContent()));
                    }
                }
            }
        }

        // getElementsByTagName searches the whole tree, so Record elements are found at any depth.
        // Each one becomes a field list in child order, and a Record with no children becomes an
        // empty list.
        nl = doc.getElementsByTagName("Record");
        owner.Records.clear();
        if (nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                e = (Element) nl.item(i);
                ndList = e.getChildNodes();
                ArrayList<TcnMemDatabase.TcnMemRecordItem> RecordItems=new ArrayList<>();
                for(int j=0; j<ndList.getLength();j++) {
                    Node NodeItem = ndList.item(j);
                    if (!NodeItem.getNodeName().equals("#text")) {
                        // getTextContent joins the text of all descendants, so nested markup
                        // inside a field collapses into one string.
                        RecordItems.add(new TcnMemDatabase.TcnMemRecordItem(NodeItem.getNodeName(), NodeItem.getTextContent()));
                    }
                }
                owner.Records.add(RecordItems);
            }
        }
        return true;
    }

    /**
     * Only configuration and transform failures return false here. Other runtime exceptions reach
     * Save, which catches them.
     */
    public boolean SaveExecute(TcnMemDatabase.TcnMemTable owner){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            //<Table>
            Element Table=document.createElement("Table");
            document.appendChild(Table);

            Element Info=document.createElement("Info");
            Table.appendChild(Info);
            // Info only describes the file. LoadExecute never reads it.
            owner.AddElementValue(document,Info,"Filename",owner.FileName+owner.FileSuffix+mFileExtension);
           owner.AddElementValue(document,Info,"FilePath",
                    owner.mMemDatabase.RootDataPath+owner.RootExtension+"/"+owner.FilePath);

            // An empty Header is left out. On reload, no Header element means an empty Header
            // list.
            if(owner.Header.size()>0) {
                Element Header = document.createElement("Header");
                Table.appendChild(Header);

                for (int Cntr = 0; Cntr < owner.Header.size(); Cntr++) {
                    owner.AddElementValue(document,Header, owner.Header.get(Cntr).Index, owner.Header.get(Cntr).Value);
                }
            }

            // Data is always written, even when there are no records.
            Element Data=document.createElement("Data");
            Table.appendChild(Data);

            for(ArrayList<TcnMemDatabase.TcnMemRecordItem> Record:owner.Records) {
                Element RecordItem=document.createElement("Record");
                for(TcnMemDatabase.TcnMemRecordItem RecordField:Record) {
                    owner.AddElementValue(document,RecordItem,RecordField.FieldName,RecordField.Value);
                }
                Data.appendChild(RecordItem);
            }

            TransformerFactory transformerFactory=TransformerFactory.newInstance();
            // The default transformer copies the DOM unchanged without indenting it. LoadExecute
            // strips newlines and tabs between tags, so it can still read hand-indented files.
            Transformer transformer=transformerFactory.newTransformer();
            DOMSource source=new DOMSource(document);

            // ToBackup is set before the write, so it stays set even if the write fails.
            owner. mMemDatabase.ToBackup=true;
            File FileToSave=new File(owner.mMemDatabase.RootDataPath+owner.RootExtension,
                    "/"+owner.FilePath+"/"+owner.FileName+owner.FileSuffix+mFileExtension);
            // Missing folders on the path are created, so the first save of a new table works.
            File TmpFile=FileToSave.getParentFile();
            if(TmpFile!=null){
                TmpFile.mkdirs();
            }

            if (FileToSave.exists()) {
                if (FileToSave.isDirectory()) {
                    // A directory at the file's path must go before the file can be written.
                    // File.delete succeeds only on an empty directory.
                    FileToSave.delete();
                }
            }

            StreamResult result=new StreamResult(FileToSave);
            transformer.transform(source, result);

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            return false;
        } catch (TransformerException tfe) {
            tfe.printStackTrace();
            return false;

        }
        return true;
    }

    public boolean TestFileExists(TcnMemDatabase.TcnMemTable owner){
        boolean FileExists=false;
        String Filename=owner.mMemDatabase.RootDataPath+owner.RootExtension+"/"+owner.FilePath+
                "/"+owner.FileName+owner.FileSuffix+mFileExtension;

        TcnParser.TcnXmlParser parser=new TcnParser.TcnXmlParser();
        String xml_string=parser.getXmlFromFile(Filename);
        // A file counts as present only when the parser returns non-empty text, so an empty file
        // counts as absent.
        if(!xml_string.equals("")){
            FileExists=true;
        }
       return  FileExists;
    }

}
