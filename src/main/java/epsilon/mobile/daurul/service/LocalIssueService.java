/*
 * Stores issue metadata as XML files under LOCAL_DIRECTORY: a user library, a cached store list
 * and a list of authorized issues, each with an "issues" root holding one "issue" element per
 * IssueInfo. Reads go through getDocFromFile and getIssueFromNode, and writes go through
 * createIssueElement and writeDataToFile, which rewrites the whole file each time. The file paths
 * are built once when the class initializes, so LocalService.initStoreLocation must run before
 * this class is first used; otherwise the paths begin with the text "null".
 */
package epsilon.mobile.daurul.service;

import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocalIssueService extends LocalService {
	private static String AUTHORIZED_ISSUES_FILE = LOCAL_DIRECTORY + "authorized-issues.xml";
	private static String USER_ISSUES_FILE = LOCAL_DIRECTORY + "local-issues.xml";
	private static String STORE_ISSUES_FILE = LOCAL_DIRECTORY + "store-local-issues.xml";
	private static String ISSUES_TAG = "issues";
	private static String ID_TAG = "id";
	private static String ISSUE_TAG = "issue";
	private static String NAME_TAG = "name";
	private static String AUTHOR_TAG = "author";
	private static String DESC_TAG = "description";
	private static String PRICE_TAG = "price";
	private static String PRODUCT_ID_TAG = "product_id";
	private static String ISSUE_TYPE_TAG = "issue_type";

	/**
	 * Appends to the library file without checking ids, so adding the same issue twice stores two
	 * entries. Relies on the root being the document's first child.
	 */
	public static void addLocalIssue(IssueInfo issue) {
		Document doc = getDocFromFile(USER_ISSUES_FILE);
		Element rootElement = (Element) doc.getFirstChild();
		rootElement.appendChild(createIssueElement(issue, doc));
		writeDataToFile(doc, USER_ISSUES_FILE);
		Log.i("Library", "An issue with id = " + issue.getIssueId() + " has been added");
	}

	/**
	 * True only when both the PDF at LOCAL_DIRECTORY + id + ".pdf" exists and the library file
	 * holds an entry with that id; the XML is read only when the PDF is present.
	 */
	public static boolean issueDownloaded(String issueId) {
		boolean downloaded = false;
		File file = new File(LOCAL_DIRECTORY + issueId + ".pdf");
		if (file.exists()) {
			Document doc = getDocFromFile(USER_ISSUES_FILE);
			NodeList nList = doc.getElementsByTagName(ISSUE_TAG);
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					if (eElement.getElementsByTagName(ID_TAG).item(0).getTextContent()
							.equals(issueId)) {
						return true;
					}
				}
			}
		}
		return downloaded;
	}

	/**
	 * A missing file gives a fresh document with an empty issues root, not yet saved. On parse or
	 * I/O failure the error is logged and the same empty document is returned, so the next save
	 * replaces the unreadable file.
	 */
	private static Document getDocFromFile(String fileName) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			File fXmlFile = new File(fileName);
			if (!fXmlFile.exists()) {
				doc = dBuilder.newDocument();
				Element rootElement = doc.createElement(ISSUES_TAG);
				doc.appendChild(rootElement);
			} else {
				doc = dBuilder.parse(fXmlFile);
				// Normalizing merges adjacent text nodes, so each field's getTextContent reads as
				// one string.
				doc.getDocumentElement().normalize();
			}
		} catch (SAXException e) {
			Log.e("LocalIssueService::getDocFromFile::Failed to get document from file: "
					+ fileName, e);
		} catch (IOException e) {
			Log.e("LocalIssueService::getDocFromFile::Failed to get document from file: "
					+ fileName, e);
		} catch (ParserConfigurationException e) {
			Log.e("LocalIssueService::getDocFromFile::Failed to get document from file: "
					+ fileName, e);
		}
		if (doc == null) {
			doc = createDocFromFile(fileName);
			doc.appendChild(doc.createElement(ISSUES_TAG));
		}
		return doc;
	}

	/**
	 * Despite its name, this never reads the file: it returns an empty document with no root, and
	 * fileName only appears in the log message. Callers must add the "issues" root themselves.
	 */
	private static Document createDocFromFile(String fileName) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();

		} catch (ParserConfigurationException e) {
			Log.e("LocalIssueService::getDocFromFile::Failed to get document from file: "
					+ fileName, e);
		}
		return doc;
	}

	/**
	 * Returns every library entry in document order, duplicates included, and returns an empty
	 * list when the file is missing.
	 */
	public static List<IssueInfo> getLibraryIssues() {
		Document doc = getDocFromFile(USER_ISSUES_FILE);
		NodeList nList = doc.getElementsByTagName(ISSUE_TAG);

		List<IssueInfo> rs = new ArrayList<IssueInfo>();

		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				IssueInfo issue = getIssueFromNode(nNode);
				rs.add(issue);
			}
		}

		return rs;
	}

	public static List<IssueInfo> getStoreIssues() {
		List<IssueInfo> rs = new ArrayList<IssueInfo>();
		Document doc = getDocFromFile(STORE_ISSUES_FILE);
		NodeList nList = doc.getElementsByTagName(ISSUE_TAG);
		Log.d("" + nList.getLength());
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				IssueInfo issue = getIssueFromNode(nNode);
				Log.d("issue = " + issue);
				// contains relies on IssueInfo.equals, and each node yields a new object, so
				// repeats are dropped only if equals compares fields.
				if (!rs.contains(issue))
					rs.add(issue);
			}
		}
		Log.d("" + rs.size());
		return rs;
	}

	/**
	 * Replaces the whole store file with exactly the given array, in order, without reading the
	 * old file; an empty array leaves just the empty root.
	 */
	public static void saveIssuesToStore(IssueInfo[] list) {
		Log.d("StoreFragement", "saveIssuesToStore: " + list.toString());
		Document doc = createDocFromFile(STORE_ISSUES_FILE);
		Element rootElement = doc.createElement(ISSUES_TAG);
		for (int i = 0; i < list.length; i++) {
			rootElement.appendChild(createIssueElement(list[i], doc));
		}
		doc.appendChild(rootElement);
		writeDataToFile(doc, STORE_ISSUES_FILE);
	}

	/**
	 * Writes seven children in a fixed order: id, product_id, name, description, author, price and
	 * issue_type. getIssueFromNode reads them back by tag name, so both methods must change
	 * together.
	 */
	private static Element createIssueElement(IssueInfo issue, Document doc) {
		Element issueElement = doc.createElement(ISSUE_TAG);

		Element id = doc.createElement(ID_TAG);
		id.appendChild(doc.createTextNode(issue.getIssueId()));
		issueElement.appendChild(id);
		
		Element productId = doc.createElement(PRODUCT_ID_TAG);
		productId.appendChild(doc.createTextNode(issue.getProductId()));
		issueElement.appendChild(productId);
		
		Element name = doc.createElement(NAME_TAG);
		name.appendChild(doc.createTextNode(issue.getName()));
		issueElement.appendChild(name);

		Element desc = doc.createElement(DESC_TAG);
		desc.appendChild(doc.createTextNode(issue.getDescription()));
		issueElement.appendChild(desc);

		Element author = doc.createElement(AUTHOR_TAG);
		// A null author is stored as empty text, and getIssueFromNode turns empty text back into
		// null, so the value round-trips.
		author.appendChild(doc.createTextNode(issue.getAuthor() != null ? issue
				.getAuthor() : ""));
		issueElement.appendChild(author);

		Element price = doc.createElement(PRICE_TAG);
		price.appendChild(doc.createTextNode(issue.getPriceTier()));
		issueElement.appendChild(price);

		Element issueType = doc.createElement(ISSUE_TYPE_TAG);
		// If getIssueType yields null, %d writes the text "null", and parsing it on read fails and
		// is skipped.
		issueType.appendChild(doc.createTextNode(String.format("%d", issue.getIssueType())));
		issueElement.appendChild(issueType);

		return issueElement;
	}

	/**
	 * getElementsByTagName searches all descendants, and only the first match of each tag is used.
	 */
	private static IssueInfo getIssueFromNode(Node nNode) {
		Element eElement = (Element) nNode;
		Log.d("LocalIssueService", "load issue " + nNode.toString());
		IssueInfo issue = new IssueInfo();
		issue.setIssueId(eElement.getElementsByTagName(ID_TAG).item(0)
				.getTextContent());
		issue.setProductId(eElement.getElementsByTagName(PRODUCT_ID_TAG).item(0)
				.getTextContent());
		issue.setName(eElement.getElementsByTagName(NAME_TAG).item(0)
				.getTextContent());
		issue.setDescription(eElement.getElementsByTagName(DESC_TAG).item(0)
				.getTextContent());

		issue.setAuthor(eElement.getElementsByTagName(AUTHOR_TAG).item(0)
				.getTextContent().isEmpty() ? null : eElement
				.getElementsByTagName(AUTHOR_TAG).item(0).getTextContent());

		issue.setPriceTier(eElement.getElementsByTagName(PRICE_TAG).item(0)
				.getTextContent());

		// A missing or non-numeric issue_type is swallowed, so the issue keeps whatever type a
		// fresh IssueInfo has.
		try {
			issue.setIssueType(Integer.parseInt(eElement.getElementsByTagName(ISSUE_TYPE_TAG).item(0)
					.getTextContent()));
		} catch (Exception e) {
			// NOOOP
		}
		return issue;
	}

	/**
	 * Uses a default Transformer with no output properties and overwrites the file. Failures are
	 * only logged, so callers cannot tell that a write did not happen.
	 */
	private static void writeDataToFile(Document doc, String fileName) {

		// write the content into xml file
		TransformerFactory transformerFactory;
		try {
			transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(fileName));
			transformer.transform(source, result);
		} catch (TransformerFactoryConfigurationError e) {
			Log.e("LocalIssueService::writeDataToFile::Failed to write date to file: "
					+ fileName, e);
		} catch (TransformerConfigurationException e) {
			Log.e("LocalIssueService::writeDataToFile::Failed to write date to file: "
					+ fileName, e);
		} catch (TransformerException e) {
			Log.e("LocalIssueService::writeDataToFile::Failed to write date to file: "
					+ fileName, e);
		}
	}

	/**
	 * Removes only the first entry whose id matches and then rewrites the file even when nothing
	 * matched. It deletes the PDF but leaves any .jpg cover in place.
	 */
	public static void removeIssue(String issueId) {
		Document doc = getDocFromFile(USER_ISSUES_FILE);
		Node root = doc.getFirstChild();
		NodeList nList = doc.getElementsByTagName(ISSUE_TAG);
		Node nNode = null;
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node candidate = nList.item(temp);
			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				IssueInfo issue = getIssueFromNode(candidate);
				if (issue.getIssueId().equals(issueId)) {
					nNode = candidate;
					break;
				}
			}
		}
		if (nNode != null)
			root.removeChild(nNode);
		writeDataToFile(doc, USER_ISSUES_FILE);
		File file = new File(LOCAL_DIRECTORY + issueId + ".pdf");
		if (file.exists())
			file.delete();
	}

	/**
	 * Looks only at the file system; no XML entry is consulted.
	 */
	public static boolean checkCoverExisted(String issueId) {
		File file = new File(LOCAL_DIRECTORY + issueId + ".jpg");
		return file.exists();
	}

	/**
	 * Returns true at the first entry with a matching id. A missing or unreadable file parses as
	 * an empty root, which gives false.
	 */
	public static boolean hasBeenAuthorized(String issueId) {
		boolean authorized = true;
		Document doc = getDocFromFile(AUTHORIZED_ISSUES_FILE);
		NodeList nList = doc.getElementsByTagName(ISSUE_TAG);
		for (int temp = 0; temp < nList.getLength(); temp++) {
			Node nNode = nList.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				if (eElement.getElementsByTagName(ID_TAG).item(0).getTextContent()
						.equals(issueId)) {
					return authorized;
				}
			}
		}
		return false;
	}

	/**
	 * Appends without a duplicate check, so repeated calls add repeated entries; hasBeenAuthorized
	 * still finds the first one.
	 */
	public static void saveAuthorizedIssue(IssueInfo issue) {
		Document doc = getDocFromFile(AUTHORIZED_ISSUES_FILE);
		Element rootElement = (Element) doc.getFirstChild();
		rootElement.appendChild(createIssueElement(issue, doc));
		writeDataToFile(doc, AUTHORIZED_ISSUES_FILE);
	}
}
