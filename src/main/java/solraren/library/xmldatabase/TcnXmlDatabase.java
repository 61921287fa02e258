/*
 * Stores each table of the parent in-memory database as one XML file and loads it back.
 * ReadFromFile rebuilds the inherited Header and Records lists from a parsed DOM document.
 * WriteToFile builds a fresh document from those same lists and overwrites the file. ReadFromFile,
 * WriteToFile and TestFileExists all build the path the same way, from RootDataPath,
 * RootExtension, FilePath, FileName and FileSuffix plus ".xml", so a table that is written is read
 * back from the same place.
 */
package solraren.library.xmldatabase;

import java.io.File;
import java.util.ArrayList;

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

import solraren.library.memdatabase.TcnMemDatabase;

public class TcnXmlDatabase  extends TcnMemDatabase{
    public TcnXmlDatabase(String aXmlDataPath) {
        super(aXmlDataPath);
        // This runs after the parent constructor returns, so code in that constructor does not see
        // ".xml" here.
        FileExtension = ".xml";
    }

    public static class Table extends TcnMemDatabase.Table{

        public Table(String[] aPathName) {
            super(aPathName);
        }

        public Table(String aFilePath, String aFileName) {
            super(aFilePath, aFileName);
        }

        @Override
        public void ReadFromFile(){
            TcnXmlParser parser = new TcnXmlParser();
            // For example, RootDataPath "data", RootExtension "_x", FilePath "t", FileName "a" and
            // an empty FileSuffix give "data_x/t/a.xml".
            String xml = TcnXmlParser.getXmlFromFile(RootDataPath+ RootExtension+"/"+FilePath+"/"+FileName+ FileSuffix +".xml"); // getting XML
            // Empty text, whatever the cause, resets the table to no header and no records instead
            // of keeping the old contents.
            if(xml.equals("")) {
                Records.clear();
                Header.clear();
            }else{ // DB scheme file is not empty
                // Removing newlines and tabs shortens the whitespace between elements before
                // parsing, but it also strips them from stored values, and spaces stay.
                xml = xml.replaceAll("[\n]","");
                xml = xml.replaceAll("[\t]","");
                Document doc = parser.getDomElement(xml); // getting DOM element
                if (doc == null) { // DB scheme file is not correctly formatted
                    Records.clear();
                    Header.clear();
                }else{ // DB scheme file is correctly formatted
                    NodeList hl = doc.getElementsByTagName("Header");
                    // With no Header element in the file, Header is not cleared and keeps what it
                    // held before the read, unlike Records below.
                    if(hl.getLength()>0){ // Header already exists
                        Header.clear();
                        // Items from every Header element are appended in document order, so
                        // several Header elements merge into one list.
                        for(int i=0; i<hl.getLength();i++){
                            Element e = (Element)hl.item(i);
                            NodeList nlc = e.getChildNodes();
                            for(int j=0;j<nlc.getLength();j++){
                                String Index = nlc.item(j).getNodeName();
                                // Text nodes between children are skipped, so only element
                                // children become header items.
                                if(Index.equals("#text")) continue;
                                // The child's text is overwritten with what parser.getValue
                                // returns for that name, and the stored item then takes its value
                                // back from the node.
                                nlc.item(j).setTextContent(parser.getValue(e,Index));
                                Header.add(new TcnMemDatabase.HeaderItem(Index,nlc.item(j).getTextContent()));
                            }
                        }
                    }

                    // getElementsByTagName searches the whole document, so records are found
                    // inside the Data wrapper that WriteToFile adds, while the Info block is never
                    // read.
                    NodeList rl = doc.getElementsByTagName("Record");
                    // When the file has no Record element, Records is left empty. A Record
                    // with no children reads back as an empty field list.
                    Records.clear();
                    if(rl.getLength()>0){ // Data already exists
                        for(int i=0; i<rl.getLength();i++){
                            Element e = (Element)rl.item(i);
                            NodeList nlc = e.getChildNodes();
                            ArrayList<TcnMemDatabase.FieldItem> NewRecord = new ArrayList<TcnMemDatabase.FieldItem>();
                            for(int j=0;j<nlc.getLength();j++){
                                Node node = nlc.item(j);
                                // Each element child becomes a field named by its tag, in document
                                // order, and a repeated tag gives a repeated field.
                                if(!node.getNodeName().equals("#text")) {
                                    NewRecord.add(new TcnMemDatabase.FieldItem(node.getNodeName(), node.getTextContent()));
                                }
                            }
                            Records.add(NewRecord);
                        }
                    }
                }
            }
        }

        @Override
        public void WriteToFile() {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); // Document(XML) builder factory
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.newDocument(); // Make new document
                Element tableElement = doc.createElement("Table");
                doc.appendChild(tableElement);

                Element tableInfoElement = doc.createElement("Info");
                tableElement.appendChild(tableInfoElement);
                AddElementValue(doc,tableInfoElement,"Filename",FileName+ FileSuffix +".xml");
                AddElementValue(doc,tableInfoElement,"FilePath",RootDataPath+ RootExtension+"/"+FilePath);

                // An empty header writes no Header element, and reading that file back then leaves
                // the in-memory header as it was.
                if(Header.size()>0) {
                    Element tableHeaderElement = doc.createElement("Header");
                    tableElement.appendChild(tableHeaderElement);

                    for (int i = 0; i < Header.size(); i++) {
                        AddElementValue(doc, tableHeaderElement, Header.get(i).Index, Header.get(i).Value);
                    }
                }

                // Data is always written, so a table with no records still gets an empty Data
                // element.
                Element tableDataElement = doc.createElement("Data");
                tableElement.appendChild(tableDataElement);

                for (ArrayList<TcnMemDatabase.FieldItem> Record:Records){
                    Element tableRecordElement = doc.createElement("Record");
                    for(FieldItem Field : Record){
                        AddElementValue(doc,tableRecordElement,Field.Name,Field.Value);
                    }
                    tableDataElement.appendChild(tableRecordElement);
                }

                // write the content into xml file
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc); // dom source
                // The flag is set before the transform, so it stays set even when writing fails.
                ToBackup=true;
                File tmpFile = new File(RootDataPath+RootExtension, "/"+FilePath+"/"+FileName+FileSuffix+".xml");
                File dirFile = tmpFile.getParentFile();
                if(dirFile!=null) {
                    dirFile.mkdirs();
                }
                // A directory at the target path is removed first, and File.delete only succeeds
                // if that directory is empty.
                if(tmpFile.exists() && tmpFile.isDirectory()){
                    tmpFile.delete();
                }
                StreamResult result = new StreamResult(tmpFile); // output file
                transformer.transform(source, result);

            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            } catch (TransformerException tfe) {
                tfe.printStackTrace();
            }
        }

        @Override
        public boolean TestFileExists(){
            TcnXmlParser parser = new TcnXmlParser();
            String xml = TcnXmlParser.getXmlFromFile(RootDataPath+ RootExtension+"/"+FilePath+"/"+FileName+ FileSuffix +".xml"); // getting XML
            // Existence is judged by the text read, so an existing file that reads as empty counts
            // as missing.
            if(xml.equals("")) return false;
            else return true;
        }

    }

}
