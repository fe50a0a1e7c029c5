/*
 * Turns XSI response text into the object model. Every public parse method first calls parseRoot,
 * which builds a namespace-aware DOM and rejects a wrong root element, then reads fields with the
 * small helpers at the bottom. child and text look only at direct children, while descendantText
 * searches the whole subtree, which parseEnterprise needs. Missing elements give null strings,
 * false booleans and 0 integers, so only string fields show that a value was absent. Each call
 * parses afresh and keeps no state between calls.
 */
package com.lanvino.common.util.broadworks.xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.ErrorInfo;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.Personal;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML documents of the BroadWorks XSI interface into the objects of
 * util.broadworks.object. Elements are matched by local name, whatever namespace prefix the server
 * uses. A document whose root is not the expected element fails with an exception.
 */
public class XsiParser {

	/**
	 * Returns an empty list when the Services root has no service children; a service without a
	 * name element gets a null name.
	 */
	public static List<Service> parseAvailableServices(String xml) throws Exception {
		Element root = parseRoot(xml, "Services");
		List<Service> result = new ArrayList<>();
		for (Element element : children(root, "service")) {
			Service service = new Service();
			service.setName(text(element, "name"));
			result.add(service);
		}
		return result;
	}

	public static BroadWorksAnywhere parseBroadWorksAnywhere(String xml) throws Exception {
		Element root = parseRoot(xml, "BroadWorksAnywhere");
		BroadWorksAnywhere result = new BroadWorksAnywhere();
		// A missing alertAllLocationsForClickToDialCalls element reads as false, the same as an
		// explicit false.
		result.setAlertAllLocationsForClickToDialCalls(bool(root, "alertAllLocationsForClickToDialCalls"));
		// The list is present even when the server sends no locations, so the settings screen can
		// add the first one.
		Locations locations = new Locations();
		Element locationsElement = child(root, "locations");
		if (locationsElement != null) {
			// Only the direct location children of locations are read, in document order, and that
			// order becomes the index order of Locations.
			for (Element element : children(locationsElement, "location")) {
				Location location = new Location();
				location.setPhoneNumber(text(element, "phoneNumber"));
				location.setDescription(text(element, "description"));
				location.setActive(bool(element, "active"));
				locations.addLocation(location);
			}
		}
		result.setLocations(locations);
		return result;
	}

	/**
	 * Reads the flat fields of a single location; every flag defaults to false when its element is
	 * absent.
	 */
	public static BroadWorksAnywhereLocation parseBroadWorksAnywhereLocation(String xml) throws Exception {
		Element root = parseRoot(xml, "BroadWorksAnywhereLocation");
		BroadWorksAnywhereLocation result = new BroadWorksAnywhereLocation();
		result.setPhoneNumber(text(root, "phoneNumber"));
		result.setDescription(text(root, "description"));
		result.setActive(bool(root, "active"));
		result.setBroadworksCallControl(bool(root, "broadworksCallControl"));
		result.setUseDiversionInhibitor(bool(root, "useDiversionInhibitor"));
		result.setAnswerConfirmationRequired(bool(root, "answerConfirmationRequired"));
		return result;
	}

	public static CallForwardingAlways parseCallForwardingAlways(String xml) throws Exception {
		Element root = parseRoot(xml, "CallForwardingAlways");
		CallForwardingAlways result = new CallForwardingAlways();
		result.setActive(bool(root, "active"));
		result.setForwardToPhoneNumber(text(root, "forwardToPhoneNumber"));
		result.setRingSplash(bool(root, "ringSplash"));
		return result;
	}

	public static CallForwardingBusy parseCallForwardingBusy(String xml) throws Exception {
		Element root = parseRoot(xml, "CallForwardingBusy");
		CallForwardingBusy result = new CallForwardingBusy();
		result.setActive(bool(root, "active"));
		result.setForwardToPhoneNumber(text(root, "forwardToPhoneNumber"));
		return result;
	}

	public static CallForwardingNoAnswer parseCallForwardingNoAnswer(String xml) throws Exception {
		Element root = parseRoot(xml, "CallForwardingNoAnswer");
		CallForwardingNoAnswer result = new CallForwardingNoAnswer();
		result.setActive(bool(root, "active"));
		result.setForwardToPhoneNumber(text(root, "forwardToPhoneNumber"));
		// numberOfRings stays text and is not checked to be numeric here.
		result.setNumberOfRings(text(root, "numberOfRings"));
		return result;
	}

	public static DoNotDisturb parseDoNotDisturb(String xml) throws Exception {
		Element root = parseRoot(xml, "DoNotDisturb");
		DoNotDisturb result = new DoNotDisturb();
		result.setActive(bool(root, "active"));
		result.setRingSplash(bool(root, "ringSplash"));
		return result;
	}

	public static RemoteOffice parseRemoteOffice(String xml) throws Exception {
		Element root = parseRoot(xml, "RemoteOffice");
		RemoteOffice result = new RemoteOffice();
		result.setActive(bool(root, "active"));
		result.setRemoteOfficeNumber(text(root, "remoteOfficeNumber"));
		return result;
	}

	public static SimultaneousRingPersonal parseSimultaneousRingPersonal(String xml) throws Exception {
		Element root = parseRoot(xml, "SimultaneousRingPersonal");
		SimultaneousRingPersonal result = new SimultaneousRingPersonal();
		result.setActive(bool(root, "active"));
		// incomingCalls is copied as trimmed text, with no check against any allowed values.
		result.setIncomingCalls(text(root, "incomingCalls"));
		// The list is present even when the server sends no locations, so the settings screen can
		// add the first one.
		SimRingLocations locations = new SimRingLocations();
		Element locationsElement = child(root, "simRingLocations");
		if (locationsElement != null) {
			// Entries keep document order, which the serializer later reproduces by index.
			for (Element element : children(locationsElement, "simRingLocation")) {
				SimRingLocation location = new SimRingLocation();
				location.setAddress(text(element, "address"));
				location.setAnswerConfirmationRequired(bool(element, "answerConfirmationRequired"));
				locations.addSimRingLocation(location);
			}
		}
		result.setSimRingLocations(locations);
		return result;
	}

	/**
	 * Basic logs put placed, received and missed directly under the CallLogs root.
	 */
	public static CallLogs parseBasicCallLogs(String xml) throws Exception {
		Element root = parseRoot(xml, "CallLogs");
		CallLogs result = new CallLogs();
		readCallLogs(root, result);
		return result;
	}

	public static EnhancedCallLogs parseEnhancedCallLogs(String xml) throws Exception {
		Element root = parseRoot(xml, "EnhancedCallLogs");
		EnhancedCallLogs result = new EnhancedCallLogs();
		// Enhanced logs nest the three lists one level deeper; without a callLogs element the
		// result keeps its empty lists.
		Element callLogs = child(root, "callLogs");
		if (callLogs != null) {
			readCallLogs(callLogs, result.getCallLogs());
		}
		return result;
	}

	public static Personal parsePersonal(String xml) throws Exception {
		// Called only to reject a document with another root; the content is not read, and an
		// empty Personal is returned.
		parseRoot(xml, "Personal");
		return new Personal();
	}

	public static Enterprise parseEnterprise(String xml) throws Exception {
		Element root = parseRoot(xml, "Enterprise");
		Enterprise result = new Enterprise();
		// integer returns 0 for a missing element but throws NumberFormatException for text that
		// is not a whole number, which fails the whole parse.
		result.setStartIndex(integer(root, "startIndex"));
		result.setNumberOfRecords(integer(root, "numberOfRecords"));
		result.setTotalAvailableRecords(integer(root, "totalAvailableRecords"));
		// The wildcard namespace and the subtree search find directoryDetails at any depth, so
		// entries nested inside other elements are picked up too, in document order.
		NodeList details = root.getElementsByTagNameNS("*", "directoryDetails");
		for (int i = 0; i < details.getLength(); i++) {
			Element element = (Element) details.item(i);
			// The contact fields may sit directly in directoryDetails or in its
			// additionalDetails element, so they are looked up among all descendants.
			DirectoryDetails entry = new DirectoryDetails();
			entry.setUserId(descendantText(element, "userId"));
			entry.setFirstName(descendantText(element, "firstName"));
			entry.setLastName(descendantText(element, "lastName"));
			entry.setNumber(descendantText(element, "number"));
			entry.setExtension(descendantText(element, "extension"));
			entry.setImpId(descendantText(element, "impId"));
			entry.setBridgeId(descendantText(element, "bridgeId"));
			entry.setRoomId(descendantText(element, "roomId"));
			entry.setEmailAddress(descendantText(element, "emailAddress"));
			entry.setZip(descendantText(element, "zip"));
			// The first descendant named location wins; if one entry holds several, the rest are
			// ignored.
			entry.setLocation(descendantText(element, "location"));
			entry.setMobile(descendantText(element, "mobile"));
			result.getDirectoryDetails().add(entry);
		}
		return result;
	}

	public static ErrorInfo parseErrorInfo(String xml) throws Exception {
		Element root = parseRoot(xml, "ErrorInfo");
		ErrorInfo result = new ErrorInfo();
		result.setSummary(text(root, "summary"));
		return result;
	}

	/**
	 * Fills target in the fixed order placed, received, missed; each list is appended to, so
	 * calling this twice on the same target duplicates the entries.
	 */
	private static void readCallLogs(Element parent, CallLogs target) {
		readEntries(child(parent, "placed"), target.getPlaced());
		readEntries(child(parent, "received"), target.getReceived());
		readEntries(child(parent, "missed"), target.getMissed());
	}

	private static void readEntries(Element list, List<CallLogsEntry> target) {
		// A log list the server left out is skipped, and the target list stays as it was.
		if (list == null) {
			return;
		}
		for (Element element : children(list, "callLogsEntry")) {
			CallLogsEntry entry = new CallLogsEntry();
			entry.setCallLogId(text(element, "callLogId"));
			entry.setPhoneNumber(text(element, "phoneNumber"));
			entry.setName(text(element, "name"));
			entry.setTime(text(element, "time"));
			target.add(entry);
		}
	}

	/**
	 * Builds a fresh namespace-aware parser on each call; namespace awareness is what makes
	 * getLocalName return the bare element name instead of null.
	 */
	private static Element parseRoot(String xml, String rootName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Any external entity or DTD the document refers to resolves to empty text, so the parser
		// does not load it from its system identifier.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Malformed XML makes parse throw a SAXException, which reaches the caller through the
		// declared Exception.
		Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		// Only the local name is compared, so any prefix or namespace on the root is accepted; a
		// wrong root such as ErrorInfo fails here.
		if (!rootName.equals(root.getLocalName())) {
			throw new Exception("Unexpected XSI document " + root.getLocalName() + ", expected " + rootName);
		}
		return root;
	}

	/**
	 * Scans direct children only, keeping element nodes whose local name matches and ignoring
	 * text, comments and deeper elements.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		// When there are duplicate children, the first in document order is returned; null means
		// none exist.
		return found.isEmpty() ? null : found.get(0);
	}

	/** Text of the named child element, or null when there is no such child. */
	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		// getTextContent joins all nested text and trimming drops the surrounding whitespace, so
		// an element holding spaces around 5 gives 5, and an empty element gives an empty string
		// rather than null.
		return element == null ? null : element.getTextContent().trim();
	}

	private static String descendantText(Element parent, String name) {
		// Searches the whole subtree in document order and takes the first hit, so a deeper
		// same-named element can win over a later, shallower one.
		NodeList found = parent.getElementsByTagNameNS("*", name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
	}

	private static boolean bool(Element parent, String name) {
		// parseBoolean gives true only for true in any letter case; null, 1, yes or anything else
		// give false.
		return Boolean.parseBoolean(text(parent, name));
	}

	private static int integer(Element parent, String name) {
		String value = text(parent, name);
		// A missing element gives 0, and text such as 12 gives 12, while 12a or an empty element
		// throw NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value);
	}
}
