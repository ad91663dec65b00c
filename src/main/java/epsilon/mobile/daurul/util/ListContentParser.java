/*
 * Reads an XML listing of key/path pairs and sorts them into four KeyFile slots: meta.zip,
 * main.xml, package.xml and one catch-all for every other path. The constructor parses at once, so
 * the getters are ready as soon as the object exists. Parsing is a flat scan of events in which
 * each path pairs with the most recent key before it. Parse errors are only printed, so a getter
 * returns null for any file that was not reached.
 */
package epsilon.mobile.daurul.util;

import android.util.Xml;

import epsilon.mobile.daurul.entity.KeyFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse XML String to get the list of KeyFiles
 */
public class ListContentParser {
	/**
	 * A null namespace makes parser.require accept the named tag in any namespace.
	 */
	private static final String ns = null;
	
	private KeyFile mainFile;
	private KeyFile metaZipFile;
	private KeyFile pdfFile;
	private KeyFile packageFile;
	
	
	public ListContentParser(String xmlString) {
		parseXml(xmlString);
	}

	public void parseXml(String xmlString) {
    	try {
    		InputStream stream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
    		
    		XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // This first call moves from START_DOCUMENT to the first tag, so the loop's next call
            // starts after the root element's start tag.
            parser.next();
            
            KeyFile newKf;
            String currKey = null;
            String currPath;
            
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
            	// The key is kept until a later key tag replaces it, so a path that comes before
            	// any key gets a null key.
            	if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("key"))
            		currKey = parser.nextText();
            	if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("path")) {
            		currPath = parser.nextText();
            		newKf = new KeyFile();
            		newKf.setKey(currKey);
            		newKf.setPath(currPath);
            		
            		// Matching is exact; every other path goes into pdfFile, and repeated entries
            		// overwrite earlier ones so the last match wins.
            		if (currPath.equals("meta.zip")) 
            			metaZipFile = newKf;
            		else if (currPath.equals("main.xml")) 
            			mainFile = newKf;
            		else if (currPath.equals("package.xml")) 
            			packageFile = newKf;
            		else 
            			pdfFile = newKf;
            	}            	
            }
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks only that the current event is the start of an eda tag and throws otherwise; it reads
	 * nothing.
	 */
	public void parseKeyFileInGroup(XmlPullParser parser) throws Exception {
    	parser.require(XmlPullParser.START_TAG, ns, "eda");
    }
    
    /**
     * Must be called on a key start tag; nextText leaves the parser on the matching end tag, which
     * the second require confirms.
     */
    public String readKey(XmlPullParser parser) throws Exception {
    	parser.require(XmlPullParser.START_TAG, ns, "key");
    	
    	String key = parser.nextText();
	    
	    parser.require(XmlPullParser.END_TAG, ns, "key");
	    
	    return key;
    }
	
	/************ Getters ****************/
	public KeyFile getMetaZipFile() { return metaZipFile; }
	public KeyFile getMainFile() { return mainFile; }
	public KeyFile getPackageFile() { return packageFile; }
	public KeyFile getPdfFile() { return pdfFile; }

}
