package Xml;

import Syncronization.MultipartWriter;

import Utils.IoUtils;
import Utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX (Simple API for XML) extractor of body and attachments from Notes DXL XML formatted field value.
 */
public final class SaxBodyExtractor extends DefaultHandler {

	private static Logger log = Logger.getLogger("mainlogger");

	/**
	 * Output of MIME-parts.
	 */
	private MultipartWriter multipart;
	/**
	 * Current path in XML document as list of elements.
	 */
	private ArrayList<String> elementPath = new ArrayList<String>();
	private boolean includeMarkup = false;
	private boolean inlineImages = false;
	private boolean extractAttachments = false;
	/**
	 * Output for body part of Notes message
	 */
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * Flag indicating that SAX parser is placed inside body section of XML.
	 */
	private boolean inBody = false;
	/**
	 * Flag indicating that SAX parser is placed inside attachment section of XML.
	 */
	private boolean inAttachment = false;
	/**
	 * Filename of current attachment.
	 */
	private String attachmentName = "";
	/**
	 * Current attachment writer.
	 */
	private MultipartWriter attachmentPart = null;
	/**
	 * Unique list of inline image names
	 */
	private ArrayList<String> imageNames = new ArrayList<String>();
	/**
	 * Flag indicating that SAX parser is placed inside picture section of XML.
	 */
	private boolean inPicture = false;
	/**
	 * Filename of current inline image.
	 */
	private String imageName = "";
	/**
	 * <picture> tag attributes.
	 */
	private HashMap<String, String> pictureAttributes = null;
	/**
	 * Current inline image writer.
	 */
	private MultipartWriter imagePart = null;
	/**
	 * Flag indicating that this is richtext field (i.e. includes only text in body element)
	 */
	private boolean richText = false;

	public SaxBodyExtractor(InputStream input, MultipartWriter multipart, boolean includeMarkup, boolean inlineImages,
			boolean extractAttachments) throws SAXException, ParserConfigurationException, IOException {
		this.multipart = multipart;
		this.includeMarkup = includeMarkup;
		this.inlineImages = inlineImages;
		this.extractAttachments = extractAttachments;
		// Extract text from XML
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			// Parsing runs to completion inside the constructor, so the body and all MIME parts
			// are written before the object is returned.
			saxParser.parse(input, this);
		} catch (SAXParseException ex) {
			// Only parse errors are logged here. Other SAX and I/O exceptions propagate unlogged.
			log.warn("Error in SaxExtractorOfBodyAndAttachments: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * @return the output for body of item.
	 */
	public final ByteArrayOutputStream getBody() {
		return body;
	}

	/**
	 * @return the richText flag
	 */
	public final boolean isRichText() {
		return richText;
	}

	/**
	 * Compares current path in XML with the specified path.
	 * 
	 * @param path
	 *        a path to compare with
	 * @return true if current path in XML equals the specified path, false
	 *         otherwise
	 */
	private boolean matchesPath(String path) {
		String[] pathParts = path.split("/");
		if (elementPath.size() != pathParts.length) {
			return false;
		}

		for (int i = 0; i < elementPath.size(); i++) {
			if (!pathParts[i].equalsIgnoreCase("*") && !pathParts[i].equalsIgnoreCase(elementPath.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * CR and LF become spaces so a name cannot split a header line. Quote and backslash are
	 * backslash-escaped for the quoted-string, so a"b becomes a\"b. Null stays null.
	 */
	private static String quoteHeaderValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\r' || c == '\n') {
				sb.append(' ');
			} else if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Converts Attributes to HashMap of unique keys. If attributes have
	 * non-unique keys (different attributse with same keys), only first of them
	 * will be added to resulting map.
	 * 
	 * @return map of unique attributes as keys
	 */
	private static HashMap<String, String> attributesToMap(Attributes attributes) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				// Unnamed attributes are dropped, and the first attribute with a given name wins.
				if (!CommonUtils.isNullOrEmpty(name) && !map.containsKey(name)) {
					map.put(name, attributes.getValue(i));
				}
			}
		}
		return map;
	}

	@Override
	public final void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
			throws SAXException {
		// The element is pushed before any test, so size 2 here means an item directly under the
		// root element.
		elementPath.add(qualifiedName);
		// Body and $FILE modes are mutually exclusive, since either one is entered only when
		// neither is active.
		if (!inBody && !inAttachment && elementPath.size() == 2 && qualifiedName.compareToIgnoreCase("item") == 0
				&& attributes != null) {
			// Detect beginning of rich text body part
			String itemName = attributes.getValue("name");
			if (itemName != null && itemName.compareToIgnoreCase("Body") == 0) {
				inBody = true;
			} else if (itemName != null && itemName.compareToIgnoreCase("$FILE") == 0) {
				// Detect beginning of attachment part
				inAttachment = true;
				// The name is reset for each $FILE item and filled in only by its file element.
				attachmentName = null;
				attachmentPart = null;
			}
		}

		if (inAttachment) {
			// Parsing attachment
			if (matchesPath("*/item/object/file")) {
				// Current attachment details
				attachmentName = attributes.getValue("name");
			}
			// Unlike the file path, this one needs the root to be named "document".
			if (matchesPath("document/item/object/file/filedata") && extractAttachments) {
				// Starting attachment MIME-part writing
				try {
					attachmentPart = multipart.startPart();
					// The filedata text is copied unchanged, so the part is declared as base64.
					attachmentPart.writeHeader("Content-Transfer-Encoding", "base64");
					String quotedName = quoteHeaderValue(attachmentName);
					attachmentPart.writeHeader("Content-Type", "application/octet-stream; name=\"" + quotedName
							+ "\"");
					attachmentPart.writeHeader("Content-Disposition", "attachment; filename=\"" + quotedName + "\"");
					// Write empty line after headers
					attachmentPart.getOutputStream().write(IoUtils.lineSeparatorBytes());
				} catch (IOException ex) {
					throw new SAXException(CommonUtils.getErrorMessage(ex), ex);
				}
			}
		} else if (inBody && qualifiedName.compareToIgnoreCase("picture") == 0) {
			// Detected the inline picture part, save attributes of <picture>
			// tag to write later when end of <picture> tag is reached
			inPicture = true;
			pictureAttributes = attributesToMap(attributes);
		} else if (inPicture) {
			// Inside picture part
			if (elementPath.contains("attachmentref") || qualifiedName.compareToIgnoreCase("imageref") == 0) {
				// Image references and attachments are skipped
			} else if (qualifiedName.compareToIgnoreCase("gif") == 0 || qualifiedName.compareToIgnoreCase("jpeg") == 0
					|| qualifiedName.compareToIgnoreCase("png") == 0) {
				// Write MIME-part of inline image
				String mimeType = "image/" + qualifiedName;
				// Numbering is per extension. Two gifs and a png give InlineImage_1.gif,
				// InlineImage_2.gif and InlineImage_1.png.
				int imageIndex = 1;
				// Find unique image name
				do {
					imageName = "InlineImage_" + imageIndex + "." + qualifiedName;
					imageIndex++;
				} while (imageNames.contains(imageName));
				// The name is reserved even when images are not emitted, so the body reference
				// below is still written.
				imageNames.add(imageName);
				// Start inline image MIME part
				try {
					if (inlineImages) {
						imagePart = multipart.startPart();
						imagePart.writeHeader("Content-ID", "<" + imageName + ">");
						imagePart.writeHeader("Content-Disposition", "inline; filename=\"" + imageName + "\"");
						imagePart.writeHeader("Content-Transfer-Encoding", "base64");
						imagePart.writeHeader("Content-Type", mimeType + "; name=\"" + imageName + "\"");
						// Write empty line after headers
						imagePart.getOutputStream().write(IoUtils.lineSeparatorBytes());
					}
				} catch (IOException ex) {
					throw new SAXException(CommonUtils.getErrorMessage(ex), ex);
				}
				// Writing reference to this inline picture part
				StringBuilder pictureAttributesMarkup = new StringBuilder();
				if (pictureAttributes != null) {
					for (String key : pictureAttributes.keySet()) {
						pictureAttributesMarkup.append(" " + key + "=\"" + IoUtils.escapeHtml(pictureAttributes.get(key)) + "\"");
					}
				}
				// The reference is written when the image element starts. It carries the saved
				// picture attributes, with their values escaped.
				IoUtils.writeString(body, "<picture inlinename=\"" + imageName + "\"" + pictureAttributesMarkup + " />");
			}
		} else {
			// richText is set only inside the Body item, but markup below is written for any
			// element that reaches this branch.
			if (inBody && matchesPath("*/item/richtext")) {
				// Richtext content found
				richText = true;
			}
			if (includeMarkup) {
				IoUtils.writeString(body, "<" + qualifiedName);
				// Formatting attributes
				HashMap<String, String> attrs = attributesToMap(attributes);
				for (String key : attrs.keySet()) {
					String value = attrs.get(key);
					IoUtils.writeString(body, " " + key + "=\"" + IoUtils.escapeHtml(value) + "\"");
				}
				IoUtils.writeString(body, ">");
			}
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qualifiedName)
			throws SAXException {

		if (inAttachment) {
			// The writer is dropped at the first element end after filedata starts. Later text in
			// the item is not written.
			if (attachmentPart != null) {
				// Stop writing attachment
				attachmentPart = null;
				attachmentName = "";
			}
		} else if (inPicture) {
			// Inside inline image part
			if (qualifiedName.compareToIgnoreCase("picture") == 0) {
				// End of inline picture
				inPicture = false;
			}
			// Cleared at every element end inside a picture, so only text directly inside the
			// image element reaches the image part.
			imagePart = null;
			imageName = "";
		} else if (includeMarkup) {
			// XML element formattion
			IoUtils.writeString(body, "</" + qualifiedName + ">");
		}
		// Checked before the pop, so only an item at depth 2 or less ends body or attachment mode.
		if (qualifiedName.compareToIgnoreCase("item") == 0 && elementPath.size() <= 2) {
			if (inBody) {
				// Detect end of rich text body part
				inBody = false;
			}
			if (inAttachment) {
				// Detect the end of attachment part
				inAttachment = false;
			}
		}
		// Pops the element pushed in startElement. Element ends that arrive without a matching
		// start would break this pairing.
		elementPath.remove(elementPath.size() - 1);
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if (inAttachment) {
			if (attachmentPart != null && extractAttachments) {
				// Write BASE64 data of attachment body
				IoUtils.writeChars(attachmentPart.getOutputStream(), ch, start, length);
			}
		} else if (inPicture) {
			// Text inside a picture never reaches the body, even when inline images are disabled.
			if (imagePart != null && inlineImages) {
				// Writing BASE64 data of inline image
				IoUtils.writeChars(imagePart.getOutputStream(), ch, start, length);
			}
		} else if (includeMarkup) {
			// Writes content escaped, as the attributes are
			IoUtils.writeString(body, IoUtils.escapeHtml(new String(ch, start, length)));
		}
	}
}
