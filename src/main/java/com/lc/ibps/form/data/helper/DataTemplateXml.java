/*
 * Writes data templates and datasets into one XML document and reads beans back from such a
 * document, mapping each bean property to a child element of the same name. toXml and read both
 * parse or build through builder(), which refuses DOCTYPE declarations and external DTD access.
 * Export writes only the properties listed in TPL and SET, in that order, while import sets any
 * writable property whose element name matches. collectRefs separately walks a template's JSON
 * text for the template keys it names.
 */
package com.lc.ibps.form.data.helper;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;

/** XML form of exported data templates and datasets, and the template keys a template's JSON refers to. */
public class DataTemplateXml {
	/**
	 * Properties exported for each template, in this order; each non-null value becomes one child
	 * element.
	 */
	public static final String[] TPL = { "id", "key", "name", "type", "showType", "datasetKey", "typeId", "unique",
			"uniqueField", "attrs", "dialogs", "templates" };
	/**
	 * Properties exported for each dataset; a dataset property not listed here is not written.
	 */
	public static final String[] SET = { "id", "key", "name", "type", "dsAlias", "tableName", "pk", "fields" };

	/**
	 * Both lists must be non-null; every template element comes before every dataset element under
	 * the single "dataTemplates" root. Any failure, such as a listed property the bean lacks, is
	 * rethrown as a BaseException with ERROR_FORM_DATATPL and the original message.
	 */
	public static String toXml(List<DataTemplatePo> pos, List<DatasetPo> sets) {
		try {
			Document doc = builder().newDocument();
			Element root = doc.createElement("dataTemplates");
			doc.appendChild(root);
			pos.forEach(po -> add(doc, root, "dataTemplate", po, TPL));
			sets.forEach(set -> add(doc, root, "dataSet", set, SET));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indented output puts whitespace text between elements, which read() skips by node
			// type.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_DATATPL.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * A null value gets no element, so after read() that property keeps the bean's default. Values
	 * are written with toString(), so non-string properties come back as text that BeanWrapper
	 * must convert.
	 */
	private static void add(Document doc, Element root, String tag, Object bean, String[] props) {
		Element el = doc.createElement(tag);
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		for (String p : props) {
			Object v = bw.getPropertyValue(p);
			if (v != null) {
				Element c = doc.createElement(p);
				c.setTextContent(v.toString());
				el.appendChild(c);
			}
		}
		root.appendChild(el);
	}

	/** Beans of the given tag in an exported file. */
	public static <T> List<T> read(File file, String tag, Class<T> type) throws Exception {
		Document doc = builder().parse(file);
		// getElementsByTagName matches the tag at any depth, not only direct children of the root.
		NodeList nodes = doc.getDocumentElement().getElementsByTagName(tag);
		List<T> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// The target type needs a no-argument constructor that can be called reflectively, or
			// the whole read fails.
			T bean = type.getDeclaredConstructor().newInstance();
			BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(bean);
			NodeList cs = nodes.item(i).getChildNodes();
			for (int j = 0; j < cs.getLength(); j++) {
				Node c = cs.item(j);
				// Only element children count, so whitespace text nodes are ignored, and an
				// element with no writable property of that name is skipped rather than failing.
				if (c.getNodeType() == Node.ELEMENT_NODE && bw.isWritableProperty(c.getNodeName())) {
					bw.setPropertyValue(c.getNodeName(), c.getTextContent());
				}
			}
			list.add(bean);
		}
		return list;
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// A document with any DOCTYPE is rejected at parse time, and the empty ACCESS_EXTERNAL_DTD
		// value allows no protocol for external DTDs.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return f.newDocumentBuilder();
	}

	/** Adds to keys every template key named by "dialog" or "bind_template_key" inside the JSON text. */
	public static void collectRefs(String json, Set<String> keys) {
		// Blank text adds nothing to keys.
		if (StringUtil.isBlank(json)) {
			return;
		}
		try {
			// Any parse error is swallowed, leaving keys unchanged.
			walk(JacksonUtil.getMapper().readTree(json), keys);
		} catch (Exception e) {
			// text that is no JSON refers to nothing
		}
	}

	private static void walk(JsonNode node, Set<String> keys) {
		if (node.isObject()) {
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				// Keys match by exact name at any depth; only a non-blank text value is collected,
				// so a number or object under "dialog" adds nothing but is still walked.
				boolean ref = "dialog".equals(e.getKey()) || "bind_template_key".equals(e.getKey());
				if (ref && e.getValue().isTextual() && StringUtil.isNotBlank(e.getValue().asText())) {
					keys.add(e.getValue().asText());
				}
				// Every value is walked, so a reference nested inside another reference's object
				// is found too.
				walk(e.getValue(), keys);
			}
		} else if (node.isArray()) {
			node.forEach(n -> walk(n, keys));
		}
	}
}
