/*
 * Forms a mutable tree of template elements. A node joins its parent's child list as soon as it is
 * built, so children stay in the order they were constructed. Lookups walk either the direct
 * children or the whole subtree depth first. removeFromParent and duplicateInParent rearrange a
 * parent's list in place, and duplicates carry only template values, so real content must be
 * gathered again for them.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the report template: name, attributes, template content and the real content
 * gathered for it, with its children in document order.
 */
public class AnalyticsTreeNode {
	private final String mElementName;
	private final List<AnalyticsAttributeData> mAttributes = new ArrayList<>();
	private final List<AnalyticsTreeNode> mChildren = new ArrayList<>();
	/**
	 * Not final because removeFromParent clears it and duplicateInParent sets it on a copy that
	 * was built without a parent.
	 */
	private AnalyticsTreeNode mParent;
	private String mTemplateData;
	private String mRealData;
	private boolean mIsCDATA;

	public AnalyticsTreeNode(String elementName, AnalyticsTreeNode parent) {
		mElementName = elementName;
		mParent = parent;
		if (parent != null) {
			// Registering here is what places a node in its parent's list, so construction order
			// is child order; copy relies on this to rebuild subtrees in their original order.
			parent.mChildren.add(this);
		}
	}

	public String getElementName() {
		return mElementName;
	}

	public List<AnalyticsAttributeData> getAtributesList() {
		return mAttributes;
	}

	public List<AnalyticsTreeNode> getChildren() {
		return mChildren;
	}

	public AnalyticsTreeNode getParent() {
		return mParent;
	}

	public String getTemplateData() {
		return mTemplateData;
	}

	void setTemplateData(String templateData) {
		mTemplateData = templateData;
	}

	public String getRealData() {
		return mRealData;
	}

	public void setRealData(String realData) {
		mRealData = realData;
	}

	public boolean isCDATA() {
		return mIsCDATA;
	}

	public void setIsCDATA(boolean isCDATA) {
		mIsCDATA = isCDATA;
	}

	/** The first direct child with that element name, or null. */
	public AnalyticsTreeNode getChildByName(String name) {
		for (AnalyticsTreeNode child : mChildren) {
			if (child.mElementName.equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The first node of this subtree (itself included, depth first) whose content or one of whose
	 * attributes has that template value, or null.
	 */
	public AnalyticsTreeNode findNodeByTemplateValue(String templateValue) {
		// This node is checked before its children, so if a parent attribute and a child's content
		// both hold "#a:b", the parent is returned. templateValue must be non-null, since equals
		// is called on it.
		if (templateValue.equals(mTemplateData)) {
			return this;
		}
		for (AnalyticsAttributeData attribute : mAttributes) {
			if (templateValue.equals(attribute.getTemplateValue())) {
				return this;
			}
		}
		for (AnalyticsTreeNode child : mChildren) {
			AnalyticsTreeNode found = child.findNodeByTemplateValue(templateValue);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeFromParent() {
		if (mParent != null) {
			mParent.mChildren.remove(this);
			mParent = null;
		}
	}

	/** Adds a deep copy of this node to its parent, right after it. */
	public void duplicateInParent() {
		if (mParent != null) {
			AnalyticsTreeNode copy = copy(null);
			copy.mParent = mParent;
			// indexOf compares by identity, as equals is not overridden here; for children [A, B],
			// duplicating A gives [A, A', B].
			mParent.mChildren.add(mParent.mChildren.indexOf(this) + 1, copy);
		}
	}

	/**
	 * Attributes get fresh objects with their real values left null, and mRealData is not copied,
	 * so the copy holds template values only.
	 */
	private AnalyticsTreeNode copy(AnalyticsTreeNode parent) {
		AnalyticsTreeNode copy = new AnalyticsTreeNode(mElementName, parent);
		for (AnalyticsAttributeData attribute : mAttributes) {
			copy.mAttributes.add(new AnalyticsAttributeData(attribute.getName(), attribute.getTemplateValue()));
		}
		copy.mTemplateData = mTemplateData;
		copy.mIsCDATA = mIsCDATA;
		for (AnalyticsTreeNode child : mChildren) {
			// Each child copy adds itself to copy through the constructor, which keeps the
			// children's order.
			child.copy(copy);
		}
		return copy;
	}
}
