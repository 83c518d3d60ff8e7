/*
 * Keeps an Atom feed as a tree of XmlElement nodes under a "feed" root, and reads or writes its
 * fields through short slash paths such as "author/name" or "link@href", where the text after "@"
 * names an attribute. Getters go through getByPath and answer "" for anything absent. Setters go
 * through setByPath, which builds missing elements, or through removeByPath when the value is
 * empty. Title, subtitle and rights also carry a type attribute, kept in step by setTypeAttribute,
 * with a per-field default used when the attribute is absent. writeXml serialises the root's
 * children and puts entry elements after all other feed children.
 */
package GarviTia;

import java.util.StringTokenizer;
import java.util.Vector;

public class AtomFeed extends FeedBase {


	private int defaultType = 0;
	
	private int defaultRightsType = 0;
	private int defaultSubtitleType = 0;
	private int defaultTitleType = 0;
	
	/**
	 * Root of the tree that every path is resolved from; writeXml writes only its children, not
	 * its own tag.
	 */
	private XmlElement root = null;
	public boolean enabled = false;		
	
	/**
	 * default constructor
	 */
	public AtomFeed() {
		root = new XmlElement();
		root.setName("feed");		
	}

	public void setRoot(XmlElement root) {
		this.root = root;
	}
	public XmlElement getRoot() {
		return this.root;
	}
	
	/**
	 * Linear scan that returns the first attribute whose name matches exactly, or null when none
	 * does.
	 */
	protected XmlAttribute findAttribute(Vector attributes, String name) {
		int i=0;
		while (i<attributes.size()) {
			if (((XmlAttribute)attributes.elementAt(i)).getName().equals(name)) {
				return ((XmlAttribute)attributes.elementAt(i));
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Reads the type attribute for a path like "title@type" as 0, 1 or 2, or as -1 when the
	 * element or the attribute is missing; any value other than html or xhtml reads as 0.
	 */
	private int getAttributeType(String path) {
		XmlElement e = root;
		String attributeName = "";
		String attr = path.substring(path.indexOf("@") + 1);
		String elementPath = path.substring(0, path.indexOf("@"));
		
		e = e.getChild(elementPath);
		
		if (e != null && this.findAttribute(e.attributes, attr) != null) {
			XmlAttribute a = this.findAttribute(e.attributes, attr);
			return parseType(a.getValue());
		}
		
		return -1;
	}	
	
	/**
	 * Walks the path one step at a time from the root and returns the element text, or the
	 * attribute value when a step named one; a missing element or attribute gives "" rather than
	 * null.
	 */
	protected String getByPath(String path) {
		String[] pathList = StringUtil.split(path,"/");
		XmlElement element = root;
		String attributeName = "";
		int index = 0;
		while (index < pathList.length) {
			String pathItem = pathList[index];
			 int pos = pathItem.indexOf("@");
			if (pos > 0) {
				if (StringUtil.substring(pathItem, pos - 1, pos) == "[") {
					if (pathItem.indexOf("@",pos + 1) > pos) {
						pos = pathItem.indexOf("@",pos + 1);
						attributeName = StringUtil.substringFrom(pathItem,pos + 1);
						pathItem = StringUtil.substring(pathItem,0,pos);
						StringTokenizer	st = new StringTokenizer(pathItem,"/");
						if (st.hasMoreTokens() && element != null) {
							element = element.findElement(st,false);
						}
					}
				} else {
					// A step such as "category@term" selects the child "category" and keeps "term"
					// for the final read.
					attributeName = StringUtil.substringFrom(pathItem,pos + 1);
					pathItem = StringUtil.substring(pathItem,0,pos);
					element = element.getChild(pathItem);
				}
			} else {
				element = element.getChild(pathItem);
			}
			if (element == null) {
				return "";
			}
			index++;
		}
		
		if (attributeName.length() > 0) {
			if (findAttribute(element.attributes,attributeName) == null) {
				return "";
			}
			return findAttribute(element.attributes, attributeName).getValue();
		}
		return element.getText();
	}
	
	public String getAuthorEmail() {
		return getByPath("author/email");
	}
	
	public String getAuthorName() {
		return this.getByPath("author/name");
	}

	public String getAuthorUri() {
		return this.getByPath("author/uri");
	}

	public String getCategoryLabel() {
		return this.getByPath("category@label");
	}
	public String getCategoryScheme() {
		return this.getByPath("category@scheme");
	}
	public String getCategoryTerm() {
		return this.getByPath("category@term");
	}
	
	public String getContributorEmail() {
		return this.getByPath("contributor/email");
	}
	
	public String getContributorName() {
		return this.getByPath("contributor/name");
	}
	
	public String getContributorUri() {
		return this.getByPath("contributor/uri");
	}
	
	public String getGenerator() {
		return this.getByPath("generator");
	}
	
	public String getIcon() {
		return this.getByPath("icon");
	}
	
	public String getId() {
		return this.getByPath("id");
	}
	
	public String getLinkHref() {
		return this.getByPath("link@href");
	}
	
	public String getLinkHreflang() {
		return this.getByPath("link@hreflang");
	}
	
	public String getLinkLength() {
		return this.getByPath("link@length");
	}
	
	public String getLinkRel() {
		return this.getByPath("link@rel");
	}
	
	public String getLinkTitle() {
		return this.getByPath("link@title");
	}
	
	public String getLinkType() {
		return this.getByPath("link@type");
	}
	
	public String getLogo() {
		return this.getByPath("logo");
	}
	
	public String getRights() {
		return this.getByPath("rights");
	}
	/**
	 * Falls back to the stored default when the rights element or its type attribute is absent, so
	 * a type set before any rights text is still reported.
	 */
	public int getRightsType() {
		int type = this.getAttributeType("rights@type");
		if (type == -1) {
			return defaultRightsType;
		} else {
			return type;
		}		
	}
	
	public String getSubtitle() {
		return this.getByPath("subtitle");
	}
	public int getSubtitleType() {
		int type = this.getAttributeType("subtitle@type");
		if (type == -1) {
			return defaultSubtitleType;
		} else {
			return type;
		}		
	}
	
	public String getTitle() {
		return this.getByPath("title");
	}
	public int getTitleType() {
		int type = this.getAttributeType("title@type");
		if (type == -1) {
			return defaultTitleType;
		} else {
			return type;
		}
	}
	
	public String getUpdated() {
		return this.getByPath("updated");
	}
	
	public void setAuthorEmail(String value) {
		setByPath("author/email",value);
	}
	
	public void setAuthorName(String value) {
		setByPath("author/name",value);
	}
	
	public void setAuthorUri(String value) {
		setByPath("author/uri",value);
	}
	
	public void setCategoryLabel(String value) {
		setByPath("category@label",value);
	}
	
	public void setCategoryScheme(String value) {
		setByPath("category@scheme",value);
	}
	
	public void setCategoryTerm(String value) {
		setByPath("category@term",value);		
	}
	
	public void setContributorEmail(String value) {
		setByPath("contributor/email",value);
	}
	
	public void setContributorName(String value) {
		setByPath("contributor/name",value);		
	}
	
	public void setContributorUri(String value) {
		setByPath("contributor/uri",value);		
	}
	
	public void setGenerator(String value) {
		setByPath("generator",value);		
	}
	
	public void setIcon(String value) {
		setByPath("icon",value);		
	}
	
	public void setId(String value) {
		setByPath("id",value);		
	}
	
	public void setLinkHref(String value) {
		setByPath("link@href",value);		
	}
	
	public void setLinkHreflang(String value) {
		setByPath("link@hreflang",value);		
	}
	
	public void setLinkLength(String value) {
		setByPath("link@length",value);		
	}
	
	public void setLinkRel(String value) {
		setByPath("link@rel",value);		
	}
	
	public void setLinkTitle(String value) {
		setByPath("link@title",value);		
	}
	
	public void setLinkType(String value) {
		setByPath("link@type",value);		
	}
	
	public void setLogo(String value) {
		setByPath("logo",value);		
	}
	
	/**
	 * setByPath runs first so that, for a non-empty value, the rights element exists and
	 * setTypeAttribute can attach the current or default type to it; for an empty value
	 * removeByPath leaves an element that still has its type attribute, and the isEmpty flag then
	 * removes it by name.
	 */
	public void setRights(String value) {
		setByPath("rights",value);
		setTypeAttribute("rights@type", this.getRightsType(), value.length() == 0);
	}
	/**
	 * Stores the type as the default for later rights text and updates the attribute only if a
	 * rights element already exists; it never creates the element.
	 */
	public void setRightsType(int type) {
		this.defaultRightsType = type;
		setTypeAttribute("rights@type", type, false);		
	}
	
	public void setSubtitle(String value) {
		setByPath("subtitle",value);
		setTypeAttribute("subtitle@type", this.getSubtitleType(), value.length() == 0);		
	}
	
	public void setSubtitleType(int type) {
		this.defaultSubtitleType = type;
		setTypeAttribute("subtitle@type", type, false);		
	}
	
	public void setTitle(String value) {
		setByPath("title",value);		
		setTypeAttribute("title@type", this.getTitleType(), value.length() == 0);
	}
	
	public void setTitleType(int type) {
		this.defaultTitleType = type;
		setTypeAttribute("title@type", type, false);
	}
	
	public void setUpdated(String value) {
		setByPath("updated",value);		
	}
	

	/**
	 * Splits a path such as "title@type" into element and attribute names and removes the element
	 * when isEmpty is set; otherwise it writes the type name onto an existing element, adding the
	 * attribute if needed. A type outside 0 to 2 is written as an empty string.
	 */
	private void setTypeAttribute(String path, int type, boolean isEmpty) {
		XmlElement e = root;
		String attributeName = "";
		String attr = path.substring(path.indexOf("@") + 1);
		String elementPath = path.substring(0, path.indexOf("@"));
		
		if (isEmpty && root.getChild(elementPath) != null) {
			root.removeChildByName(elementPath);
		}
		
		if (e.getChild(elementPath) != null) {
			e = e.getChild(elementPath);
			XmlAttribute a = this.findAttribute(e.attributes, attr);
			if (a == null) {
				a = new XmlAttribute(attr,"","",typeName(type));
				e.attributes.add(a);
			} else {
				a.value = typeName(type);
			}
		}
		
	}
	
	/**
	 * An empty value turns the call into a removal, so a setter can clear a field by passing "";
	 * value must not be null, since its length is read first.
	 */
	public void setByPath(String path, String value) {
		if (value.length() == 0) {
			removeByPath(path);
			return;
		}
		
		String[] pathList = StringUtil.split(path,"/");
		XmlElement element = root;
		String attributeName = "";
		int index = 0;
		while (index < pathList.length) {
			String pathItem = pathList[index];
			// The attribute name is split off before the element lookup, and the value is later
			// set on whichever element the walk ends at.
			if (pathItem.indexOf("@") > 0) {
				attributeName = pathItem.substring(pathItem.indexOf("@") + 1);
				pathItem = pathItem.substring(0, pathItem.indexOf("@"));
			}
			// For an indexed step, the first resolveElement call may already append the missing
			// siblings, so the second call finds the element just made instead of adding more.
			if (resolveElement(pathItem, element) != null) {
				element = resolveElement(pathItem, element);
			} else {
				// A missing plain step gets a new child in the Atom namespace, which is then
				// fetched back by name to continue the walk.
				XmlElement newElement = new XmlElement();
				newElement.initialize("", pathItem, "http://www.w3.org/2005/Atom/");
				element.appendChild(newElement);
				element = element.getChild(pathItem);
			}
			index++;
		}
		
		if (attributeName.length() > 0) {
			XmlAttribute a = this.findAttribute(element.attributes, attributeName);
			if (a == null) {
				a = new XmlAttribute(attributeName,"","",value);
				element.attributes.add(a);
			} else {
				a.value = value;
			}
		} else {
			element.setText(value);
		}
	}
	
	/**
	 * Follows the path and stops silently at the first missing element; for an attribute path it
	 * also stops when the attribute is absent, so nothing is pruned.
	 */
	private void removeByPath(String path) {
		String[] pathList = StringUtil.split(path,"/");
		XmlElement element = root;
		String attributeName = "";
		int index = 0;
		while (index < pathList.length) {
			String pathItem = pathList[index];
			
			if (pathItem.indexOf("@") > 0) {
				attributeName = pathItem.substring(pathItem.indexOf("@") + 1);
				pathItem = pathItem.substring(0, pathItem.indexOf("@"));
			}
			
	
			if (element.getChild(pathItem) == null) {
				return;
			} else {
				element = element.getChild(pathItem);
			}
			index++;
		}
		
		if (attributeName.length() > 0) {
			XmlAttribute a = this.findAttribute(element.attributes, attributeName);
			if (a == null) {
				return;
			} else {
				element.attributes.remove(a);
			}
		} 
		
		// Remove elements left empty, walking up towards the root.
		for(int i = pathList.length - 1; i >= 0; i--) {
			// Climbs one level per path step at most, removing an element that has neither
			// children nor attributes (its text is not checked) and then its parent if that became
			// empty; for "author/email" this can remove email and then author, but the loop never
			// reaches past the root.
			if (element.getChildCount() == 0 && element.attributes.size() == 0) {
				XmlElement e = element;
				element = element.getParent();
				element.removeChild(e);			
			} else {
				break;
			}
		}
	}	
	
	
	// Resolves a path step such as "name[2]", appending missing siblings up to the requested position.
	private XmlElement resolveElement(String step, XmlElement element) {
		if (step.indexOf("[") > -1) {
			String realName = step.substring(0,step.indexOf("["));
			// The index is 1-based and is read from the text between "[" and the last character,
			// so the step must end with "]".
			int index = Integer.parseInt(step.substring(step.indexOf("[") + 1,step.length() - 1));
			int i = 1;
			
			boolean found = false;
			for (int j = 0; j < element.getChildCount(); j++) {
				XmlElement e = element.getChildAt(j);
				if (e.hasName(realName)) {
					if (i == index) {
						found = true;
						element = e;
						break;
					} else {
						i++;
					}
				}				
			}
			
			// Example: with one "link" child, "link[3]" counts it as 1 and leaves i at 2, then
			// appends two new links and returns the second of them, which is the third link; an
			// index below 1 appends nothing and gives null.
			if (!found) {
				XmlElement newE = null;
				for (int a = i; a <= index; a++) {
					newE = new XmlElement();
					newE.initialize("",realName,"");
					element.appendChild(newE);
				}
				element = newE;				
			}
			
		} else {
			// Without brackets the lookup goes to getChild, and a null result is left for
			// setByPath to handle by creating the element.
			element = element.getChild(step);
		}
		return element;
	}
	
	
	/**
	 * Two passes over the same tree put every entry element after the other feed children in the
	 * output, whatever order they were added in.
	 */
	public void writeXml(ByteArrayBuilder ms) {
		writeElements(root, ms, "\t", false);
		writeElements(root, ms, "\t", true);
	}
	
	// At the root, the first pass writes everything except entries and the second pass writes only entries.
	private void writeElements(XmlElement e, ByteArrayBuilder s,String tab,boolean entriesOnly) {
		for(int i = 0; i < e.getChildCount(); i++) {
			XmlElement ce = e.getChildAt(i);
			// These two tests filter only the root's direct children: the first pass (entriesOnly
			// false) skips entry and the second writes only entry, matched without regard to case;
			// deeper levels pass both tests, so a whole entry subtree is written in the second
			// pass.
			if (e != root || (entriesOnly || !"entry".equalsIgnoreCase(ce.getName()))) {
			
				if (e != root || !entriesOnly || "entry".equalsIgnoreCase(ce.getName())) {
					s.append("\r\n" + tab + "<" + ce.getName());
					for(int j = 0; j < ce.attributes.size(); j++) {
						XmlAttribute a = (XmlAttribute)ce.attributes.elementAt(j);
						String prefix = a.getPrefix();
						String attributeName = "";
						if (prefix.length() > 0) {
							attributeName = prefix + ":" + a.getName();
						} else {
							attributeName = a.getName();
						}
						s.append(" " + attributeName + "=" + "\"" + escapeXml(a.getValue(), true) + "\"");
					}
					
					// An element with no children and no text is written self-closing; an element
					// with children writes only the children, and any text it also holds is not
					// output.
					if (ce.getChildCount() == 0 && ce.getText().length() == 0) {
						s.append("/>");
					} else {
						s.append(">");
						if (ce.getChildCount() > 0) {
							writeElements(ce, s, tab + "\t", entriesOnly);
							s.append("\r\n" + tab + "</" + ce.getName() + ">");
						} else if (ce.getText().length() > 0) {
							// Text goes on the same line as the opening tag, so no newline or
							// indent is added inside text elements.
							writeContent(ce, s);
							s.append("</" + ce.getName() + ">");
						}
					}
				}
			
			}

		}
		
	}
	
	/**
	 * Chooses escaping from the element's type attribute: with no attribute, or with text, html or
	 * any unknown type, the text is escaped; with xhtml it is written raw.
	 */
	private void writeContent(XmlElement e, ByteArrayBuilder s) {
		if (this.findAttribute(e.attributes, "type") == null) {
			s.append(this.escapeXml(e.getText(),false));
			return;
		}
		
		String type = this.findAttribute(e.attributes, "type").getValue();
		
		switch (this.parseType(type)) {
			case 1 :
			case 0 : {
				s.append(this.escapeXml(e.getText(),false));
				break;
			}
			case 2 : {
				String str = e.getText();
				// Example: "<p>Hi</p>" has no "div" and is wrapped in an XHTML div;
				// "<div>Hi</div>" has "div" before its first ">" and is left as is; "<p>div</p>"
				// is wrapped because its first ">" comes first.
				if (str.indexOf("div") < 0 || str.indexOf(">") < str.indexOf("div")) {
					str = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + str + "</div>";
				}
				s.append(str);
				break;
			}
			default:{
				s.append(e.getText());
				break;
			}
		}
	}
	
	/**
	 * Replaces <, > and & with entities everywhere, and " only inside attribute values, which are
	 * written in double quotes; other characters, including the apostrophe, pass unchanged.
	 */
	private static String escapeXml(String text, boolean isAttribute) {
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '<':
				stringbuffer.append("&lt;");
				break;

			case '>':
				stringbuffer.append("&gt;");
				break;

			case '&':
				stringbuffer.append("&amp;");
				break;

			case '"':
				if (isAttribute) {
					stringbuffer.append("&quot;");
				} else {
					stringbuffer.append(ch);
				}
				break;

			default:
				stringbuffer.append(ch);
				break;
			}
		}

		return stringbuffer.toString();
	}	
	
	/**
	 * Inverse of parseType: 0 is text, 1 is html, 2 is xhtml, and any other number maps to an
	 * empty string.
	 */
	private String typeName(int type) {
		switch(type) {
			case 1 : {
				return "html";
			}
			case 0 : {
				return "text";
			}
			case 2 : {
				return "xhtml";
			}
			default:{
				return "";
			}			
		}
	}

	/**
	 * Matches case-insensitively; anything other than html or xhtml, including text, maps to 0.
	 */
	private int parseType(String type) {
		if (type.equalsIgnoreCase("html")) {
			return 1;
		} else if (type.equalsIgnoreCase("xhtml")) {
			return 2;
		} else {
			return 0;
		}
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
