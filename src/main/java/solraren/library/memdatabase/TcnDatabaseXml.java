/*
 * Stores each table as an XML file and reads it back into the table's in-memory header and record
 * lists. FilesTableSave builds a DOM tree with a Table root holding Info, an optional Header and
 * Data with one Record per row, then writes it out through a Transformer. FilesTableLoad parses
 * that file and refills mXmlHeader and mXmlRecords from the Header children and the fields of each
 * Record, in document order. DoWriteSyncroBufferFile writes a text buffer to a new .buf file in
 * the syncro folder, named after the current time in milliseconds.
 */
package solraren.library.memdatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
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

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnParser;

public class TcnDatabaseXml extends TcnDatabase {


	public static final int     TABLE_DRIVER_XML_FIO   	= 0;
	/**
	 * These tag names are shared by FilesTableSave and FilesTableLoad, so changing one changes the
	 * file format and existing files would no longer load their headers or records.
	 */
	public static final String  TABLE_TAG_HEADER 	    = "Header";
	public static final String  TABLE_TAG_DATA   	    = "Data";
	public static final String  TABLE_TAG_FILEINFO   	= "Info";
	public static final String  TABLE_TAG_TABLE      	= "Table";
	public static final String  TABLE_TAG_RECORD      	= "Record";

	private int  mSendSyncroBufferFilePrescaler   = -1;
	private static final int tSendSyncroBufferFilePrescaler   = 1;
	private int  mRefreshSyncroTablesPrescaler    = 0;




	//**************************************************************************************
	// TcnDatabaseXml ()
	//--------------------------------------------------------------------------------------
	//
	//**************************************************************************************
	public TcnDatabaseXml(String XmlFilesRootPath, String XmlFilesSyncroFolderSuffix, String XmlServerUrl) {
		// The path fields are inherited from TcnDatabase, and the extension is fixed here to .xml
		// for the format this class reads and writes.
		mFilesRootPath=XmlFilesRootPath;
		mFilesSyncroFolderSuffix=XmlFilesSyncroFolderSuffix;
		mFilesExtension=".xml";
		mApiUrl=XmlServerUrl;
	}


	//**************************************************************************************
	// XmlAddElementValue ()
	//--------------------------------------------------------------------------------------
	// Appends a child element with the given name and text value
	//**************************************************************************************
	private void XmlAddElementValue(Document doc, Element element, String AttribName, String AttribValue) {

		// AttribName becomes an element name, so it must be a valid XML name, or the standard DOM
		// createElement throws a runtime DOMException.
		Element e1Element = doc.createElement(AttribName);
		e1Element.appendChild(doc.createTextNode(AttribValue));
		element.appendChild(e1Element);
	}

	//**************************************************************************************
	// DoWriteSyncroBufferFile ()
	//--------------------------------------------------------------------------------------
	//
	//**************************************************************************************
	@Override
	public void DoWriteSyncroBufferFile(TcnTable CurrentTable, String TextBuffer) {

		// The name is the current time in milliseconds. If that name is already taken, the next
		// free millisecond value is used, so an earlier file is not truncated.
		long fileMillis = Calendar.getInstance().getTimeInMillis();
		// For example, if 1000.buf already exists the loop tries 1001.buf, and so on until a name
		// is free.
		File f = new File(mFilesRootPath, "/" + FilesGetSyncroFolder() + "/"+ String.valueOf(fileMillis) +".buf");
		while (f.exists()) {
			fileMillis++;
			f = new File(mFilesRootPath, "/" + FilesGetSyncroFolder() + "/"+ String.valueOf(fileMillis) +".buf");
		}
		TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFile",f.getAbsolutePath(),DEBUG_TO_FILE);
		// Newlines are replaced by pipes so the whole buffer is logged on one line.
		TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFile",TextBuffer.replace("\n","|"),DEBUG_TO_FILE);

		File dirs = f.getParentFile();
		if(dirs!=null) {
			// The syncro folder is created on first use, so the writer does not fail because a
			// directory is missing.
			dirs.mkdirs();
		}

			if (f.exists() && f.isDirectory()) {
				TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFileDelete", f.getAbsolutePath() + f.getName(), DEBUG_TO_FILE);
				f.delete();
			}
			BufferedWriter bw = null;
			try {
				// FileWriter creates the file, and because the loop above picked an unused name it
				// never overwrites an earlier buffer.
				bw = new BufferedWriter(new FileWriter(f));
				bw.write(TextBuffer);

			} catch (IOException e) {
				TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFileError1", f.getAbsolutePath() + f.getName(), DEBUG_TO_FILE);
				e.printStackTrace();
			} finally {
				// If opening the writer failed, bw is still null and close throws; that is caught
				// here and logged as Error2 rather than thrown to the caller.
				try {
					// Close the writer regardless of what happens...
					bw.close();
				} catch (Exception e) {
					TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFileError2", f.getAbsolutePath() + f.getName(), DEBUG_TO_FILE);
				}
			}
		// After each write the files in the syncro folder are counted and the count is logged.
		File[] listFile = new File(mFilesRootPath+"/"+FilesGetSyncroFolder()+"/").listFiles();
		TcnDebugger.TcnDebuggerLogStack("WriteSyncroBufferFileOk",f.getAbsolutePath() + f.getName() + " FileNo:"+ listFile.length,DEBUG_TO_FILE);
	}

	//**************************************************************************************
	// DoWritePatchBufferFile ()
	//--------------------------------------------------------------------------------------
	//
	//**************************************************************************************
	@Override
	public void DoWritePatchBufferFile(TcnTable CurrentTable, String TextBuffer) {

	}

	//**************************************************************************************
	// FilesTableExists ()
	//--------------------------------------------------------------------------------------
	// Controlla se esiste la tabella
	// return
	// 	true: 	e' presente la tabella
	//	false:  La tabella non esiste
	//**************************************************************************************
	@Override
	public boolean FilesTableExists(TcnTable CurrentTable) {

		TcnParser.TcnXmlParser XmlParser = new TcnParser.TcnXmlParser();
		String xml = XmlParser.getXmlFromFile(CurrentTable.FileGetFullPathName());
		// An empty result from getXmlFromFile is taken to mean no table, so an existing but empty
		// file also counts as missing.
		if(xml.equals("")) {
			return false;
		}
		return true;
	}

	//**************************************************************************************
	// FilesTableLoad ()
	//--------------------------------------------------------------------------------------
	//
	//**************************************************************************************
	@Override
	public boolean FilesTableLoad(TcnTable CurrentTable) {
		boolean result;

		String strTableFullPathName = CurrentTable.FileGetFullPathName();
		File f = new File(strTableFullPathName);

		TcnParser.TcnXmlParser XmlParser = new TcnParser.TcnXmlParser();
		String xml = XmlParser.getXmlFromFile(CurrentTable.FileGetFullPathName());
		// The table is marked active and its timestamp set before the content is checked, so this
		// also happens when the load returns false.
		CurrentTable.mActive = true;
		// The timestamp is the file's last-modified time; File.lastModified returns 0 for a
		// missing file, which gives the epoch.
		CurrentTable.mTimestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp (new Date(f.lastModified()));

		if(xml.equals("")) {
			CurrentTable.mXmlRecords.clear();
			CurrentTable.mXmlHeader.clear();
			return false;
		}
		// Strips the newlines and tabs between tags, so indentation does not become text nodes.
		xml = xml.replaceAll(">[\n\t]+<", "><");
		// A null document is treated as a parse failure, and both lists are cleared so no data
		// from an earlier load is left.
		Document doc = XmlParser.getDomElement(xml);
		if(doc==null) {
			CurrentTable.mXmlRecords.clear();
			CurrentTable.mXmlHeader.clear();
			return false;
		}
		// getElementsByTagName searches the whole document, so if there are several Header
		// elements their children are merged in order.
		NodeList n1 = doc.getElementsByTagName(TABLE_TAG_HEADER);
		// The header already in memory is always replaced by the file's, even when it has none.
		CurrentTable.mXmlHeader.clear();
		if(n1.getLength()>0) {
			for (int i=0; i < n1.getLength(); i++) {
				Element e = (Element)n1.item(i);

				NodeList CurrentList = e.getChildNodes();
				for (int j=0; j < CurrentList.getLength(); j++) {
					String n = CurrentList.item(j).getNodeName();
					// Each child's text is first overwritten with the value getXmlValue reads for
					// that name from the Header element, and that text is what is stored.
					CurrentList.item(j).setTextContent(XmlParser.getXmlValue(e, n));
					// Text nodes that survive the whitespace stripping, such as spaces between
					// tags, are skipped so only real elements become header items.
					if (!n.equals("#text")) {
						CurrentTable.mXmlHeader.add(new TcnTableXml.TcnXmlHeaderItem(n,CurrentList.item(j).getTextContent()));
					}
				}
			}
		}
		// Record elements are found anywhere in the document, not only under Data, and the Info
		// block is never read back.
		n1 = doc.getElementsByTagName(TABLE_TAG_RECORD);
		// Records already in memory are always replaced by those in the file, even when it has none.
		CurrentTable.mXmlRecords.clear();
		if(n1.getLength()>0) {
			for (int i=0; i < n1.getLength(); i++) {
				Element e = (Element)n1.item(i);

				NodeList CurrentList = e.getChildNodes();
				ArrayList<TcnTableXml.TcnXmlRecordItem> CurrentFieldList = new ArrayList<TcnTableXml.TcnXmlRecordItem>();
				for (int j=0; j < CurrentList.getLength(); j++) {
					Node nodeGroup = CurrentList.item(j);
					if(!nodeGroup.getNodeName().equals("#text")) {
						// Fields keep their document order, duplicate field names are kept as
						// separate items, and getTextContent joins the text of any nested
						// elements.
						CurrentFieldList.add(new TcnTableXml.TcnXmlRecordItem(nodeGroup.getNodeName(), nodeGroup.getTextContent()));
					}
				}
				// A Record with no child elements still adds an empty field list, so the number of
				// records matches the file.
				CurrentTable.mXmlRecords.add(CurrentFieldList);
			}
		}
		result=true;
		return result;
	}

	//**************************************************************************************
	// FilesTableSave ()
	//--------------------------------------------------------------------------------------
	//
	//**************************************************************************************
	@Override
	public boolean FilesTableSave(TcnTable CurrentTable) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element rootElement = document.createElement(TABLE_TAG_TABLE);
			document.appendChild(rootElement);

			Element fileinfoElement = document.createElement(TABLE_TAG_FILEINFO);
			rootElement.appendChild(fileinfoElement);

			// Info records the file's name and path in the saved file, but the loader does not use
			// it.
			XmlAddElementValue(document, fileinfoElement,"Filename",CurrentTable.FileGetFullName());
			XmlAddElementValue(document, fileinfoElement,"FilePath",CurrentTable.FileGetFullPath());



			// The Header element is left out when there are no header items, and loading such a
			// file clears the header, so an empty header survives a save and a load.
			if(CurrentTable.mXmlHeader.size()>0) {
				Element headerElement = document.createElement(TABLE_TAG_HEADER);
				rootElement.appendChild(headerElement);
				for (int Row = 0; Row < CurrentTable.mXmlHeader.size(); Row++) {
					XmlAddElementValue(document, headerElement,CurrentTable.mXmlHeader.get(Row).Index, CurrentTable.mXmlHeader.get(Row).Value);
				}
			}
			// Data is always written, even with no records, so an empty table saves and loads as
			// zero records.
			Element dataElement = document.createElement(TABLE_TAG_DATA);
			rootElement.appendChild(dataElement);

			for (ArrayList<TcnTableXml.TcnXmlRecordItem> CurrentList: CurrentTable.mXmlRecords) {
				Element CurrentRecord = document.createElement(TABLE_TAG_RECORD);
				for (TcnTableXml.TcnXmlRecordItem CurrentRow: CurrentList) {
					XmlAddElementValue(document, CurrentRecord,CurrentRow.FieldName, CurrentRow.Value);
				}
				dataElement.appendChild(CurrentRecord);
			}

			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			// The backup flag is set before the file is written, so it stays true even if the
			// transform below fails.
			CurrentTable.mDatabase.mToBackup=true;
			File f = new File(CurrentTable.FileGetFullPathName());
			File dirs = f.getParentFile();
			if(dirs!=null) {
				dirs.mkdirs();
			}
			// A directory at the table's path is removed first; File.delete only removes an empty
			// directory, and otherwise the transform fails.
			if (f.exists() && f.isDirectory()) {
				f.delete();
			}
			// The default Transformer writes without indentation, and the loader also strips
			// newlines and tabs between tags, so files indented by hand still load.
			transformer.transform(source, new StreamResult(f));

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (TransformerException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

}
