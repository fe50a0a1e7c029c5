/*
 * Builds XSI request bodies from the object model. Each serialize overload makes a new document
 * with newRoot, appends child elements through the add overloads in a fixed order, and turns the
 * tree into text with write. Boolean values are always written as true or false, so a request
 * always sets every flag it carries. Of the shown types, only SimultaneousRingPersonal writes a
 * nested list. No state is kept between calls.
 */
package com.lanvino.common.util.broadworks.xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes the objects of util.broadworks.object as XSI request bodies in the XSI namespace. String
 * fields that are null are left out, so the server keeps their current value.
 */
public class XsiSerializer {

	/**
	 * Every element, the root and its children alike, is created in this namespace rather than
	 * with no namespace.
	 */
	private static final String XSI_NAMESPACE = "http://schema.broadsoft.com/xsi";

	/**
	 * Only the alert flag is written: locations are created and deleted one at a time through
	 * their own BroadWorksAnywhereLocation requests.
	 */
	public static String serialize(BroadWorksAnywhere config) throws Exception {
		Element root = newRoot("BroadWorksAnywhere");
		add(root, "alertAllLocationsForClickToDialCalls", config.isAlertAllLocationsForClickToDialCalls());
		return write(root);
	}

	public static String serialize(BroadWorksAnywhereLocation config) throws Exception {
		Element root = newRoot("BroadWorksAnywhereLocation");
		// A location with a null phoneNumber or description produces a body without that element.
		add(root, "phoneNumber", config.getPhoneNumber());
		add(root, "description", config.getDescription());
		add(root, "active", config.isActive());
		add(root, "broadworksCallControl", config.isBroadworksCallControl());
		add(root, "useDiversionInhibitor", config.isUseDiversionInhibitor());
		add(root, "answerConfirmationRequired", config.isAnswerConfirmationRequired());
		return write(root);
	}

	public static String serialize(CallForwardingAlways config) throws Exception {
		Element root = newRoot("CallForwardingAlways");
		add(root, "active", config.isActive());
		// With a null forwardToPhoneNumber, only the flags are sent.
		add(root, "forwardToPhoneNumber", config.getForwardToPhoneNumber());
		add(root, "ringSplash", config.isRingSplash());
		return write(root);
	}

	public static String serialize(CallForwardingBusy config) throws Exception {
		Element root = newRoot("CallForwardingBusy");
		add(root, "active", config.isActive());
		add(root, "forwardToPhoneNumber", config.getForwardToPhoneNumber());
		return write(root);
	}

	public static String serialize(CallForwardingNoAnswer config) throws Exception {
		Element root = newRoot("CallForwardingNoAnswer");
		add(root, "active", config.isActive());
		add(root, "forwardToPhoneNumber", config.getForwardToPhoneNumber());
		// numberOfRings is sent as the stored text, unchanged and unchecked.
		add(root, "numberOfRings", config.getNumberOfRings());
		return write(root);
	}

	public static String serialize(DoNotDisturb config) throws Exception {
		Element root = newRoot("DoNotDisturb");
		add(root, "active", config.isActive());
		add(root, "ringSplash", config.isRingSplash());
		return write(root);
	}

	public static String serialize(RemoteOffice config) throws Exception {
		Element root = newRoot("RemoteOffice");
		add(root, "active", config.isActive());
		add(root, "remoteOfficeNumber", config.getRemoteOfficeNumber());
		return write(root);
	}

	public static String serialize(SimultaneousRingPersonal config) throws Exception {
		Element root = newRoot("SimultaneousRingPersonal");
		add(root, "active", config.isActive());
		add(root, "incomingCalls", config.getIncomingCalls());
		SimRingLocations locations = config.getSimRingLocations();
		// A null list leaves out simRingLocations entirely, while an empty list still writes the
		// element with no children.
		if (locations != null) {
			Element locationsElement = add(root, "simRingLocations");
			// Locations are written in index order, one simRingLocation per entry, each holding
			// the address and then the confirmation flag.
			for (int i = 0; i < locations.getSimRingLocationCount(); i++) {
				SimRingLocation location = locations.getSimRingLocation(i);
				Element locationElement = add(locationsElement, "simRingLocation");
				add(locationElement, "address", location.getAddress());
				add(locationElement, "answerConfirmationRequired", location.isAnswerConfirmationRequired());
			}
		}
		return write(root);
	}

	private static Element newRoot(String name) throws Exception {
		// Each call gets its own document, so elements from different requests never mix.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElementNS(XSI_NAMESPACE, name);
		document.appendChild(root);
		return root;
	}

	private static Element add(Element parent, String name) {
		// Creates the element through the parent's own document, which appendChild requires, and
		// returns it so nested elements can be added to it.
		Element element = parent.getOwnerDocument().createElementNS(XSI_NAMESPACE, name);
		parent.appendChild(element);
		return element;
	}

	private static void add(Element parent, String name, String value) {
		// A null value skips the element entirely, while an empty string still writes an empty
		// element.
		if (value != null) {
			add(parent, name).setTextContent(value);
		}
	}

	private static void add(Element parent, String name, boolean value) {
		// Writes the literal text true or false; this element is never left out.
		add(parent, name).setTextContent(String.valueOf(value));
	}

	private static String write(Element root) throws Exception {
		// A default identity transformer copies the tree as it is, without indentation.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The result is a Java String, so this property only sets the encoding named in the XML
		// declaration; the caller decides which bytes are actually sent.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(writer));
		return writer.toString();
	}
}
