/*
 * Builds an AnalyticsTreeNode tree from SAX events. Each start tag creates a node under the
 * current one and makes it current. Each end tag stores the gathered text and steps back to the
 * parent. The first element seen becomes the root returned by getReportTree.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the report template into a tree of {@link AnalyticsTreeNode}; an element's content is
 * kept trimmed as its template data.
 */
public class AnalyticsXmlHandler extends DefaultHandler {
	private AnalyticsTreeNode mRoot;
	private AnalyticsTreeNode mCurrent;
	private final StringBuilder mText = new StringBuilder();

	public AnalyticsTreeNode getReportTree() {
		return mRoot;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// qName is preferred, and localName is used only when the parser reports an empty qName.
		AnalyticsTreeNode node = new AnalyticsTreeNode(qName.isEmpty() ? localName : qName, mCurrent);
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i).isEmpty() ? attributes.getLocalName(i) : attributes.getQName(i);
			node.getAtributesList().add(new AnalyticsAttributeData(name, attributes.getValue(i)));
		}
		if (mRoot == null) {
			mRoot = node;
		}
		mCurrent = node;
		// Clearing at every tag means an element keeps only the text after its last child's end
		// tag: for <a>x<b/>y</a>, a gets "y".
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = mText.toString().trim();
		// Whitespace-only content leaves template data null, so such a node never matches
		// findNodeByTemplateValue by content.
		if (!text.isEmpty()) {
			mCurrent.setTemplateData(text);
		}
		mText.setLength(0);
		mCurrent = mCurrent.getParent();
	}
}
