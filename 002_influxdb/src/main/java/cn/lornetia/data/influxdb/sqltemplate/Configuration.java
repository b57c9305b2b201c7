/*
 * Parses a mapper XML document with the JDK DOM parser into SqlTemplate objects keyed by namespace
 * + "::" + id. Each direct element child of the root that has an id attribute becomes one
 * template. Its content is turned recursively into a fragment tree: text and CDATA nodes become
 * TextFragment, the tags if, trim, set and choose map to their fragment classes, and every
 * element's children are wrapped in a MixedFragment in document order. Any other tag fails with
 * IllegalArgumentException, as does input the parser rejects.
 */
package cn.lornetia.data.influxdb.sqltemplate;

import cn.lornetia.data.influxdb.sqltemplate.script.ChooseFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.IfFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.MixedFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.SetFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.SqlFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.TextFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.TrimFragment;
import cn.lornetia.data.influxdb.sqltemplate.script.WhenFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析 mapper xml: 根元素的 namespace 属性(可无), 每个带 id 的子元素为一条模板
 */
public class Configuration {

    public Map<String, SqlTemplate> getTemplate(InputStream inputStream) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            // Every parser or I/O failure is rethrown as one IllegalArgumentException that keeps
            // the cause.
            throw new IllegalArgumentException("invalid influxdb mapper xml", e);
        }
        // DOM returns "" for a missing attribute, so a root without namespace gives keys such as
        // "::all".
        String namespace = root.getAttribute("namespace");
        Map<String, SqlTemplate> templates = new HashMap<>();
        for (Element element : children(root)) {
            // Root children without an id are skipped and produce no template.
            if (element.hasAttribute("id")) {
                // A repeated namespace::id overwrites the earlier template in the map.
                templates.put(namespace + "::" + element.getAttribute("id"), new SqlTemplate(parse(element)));
            }
        }
        return templates;
    }

    private SqlFragment parse(Element element) {
        List<SqlFragment> contents = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Whitespace-only text nodes are kept too, so newlines and indentation from the XML
            // reach the SQL; comments and other node types are dropped.
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                contents.add(new TextFragment(node.getNodeValue()));
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                contents.add(parseTag((Element) node));
            }
        }
        return new MixedFragment(contents);
    }

    private SqlFragment parseTag(Element element) {
        switch (element.getTagName()) {
            case "if":
                return new IfFragment(parse(element), element.getAttribute("test"));
            case "trim":
                // A missing prefix or suffix arrives as "", which TrimFragment treats the same as
                // none.
                return new TrimFragment(parse(element), element.getAttribute("prefix"), element.getAttribute("suffix"),
                        overrides(element.getAttribute("prefixOverrides")), overrides(element.getAttribute("suffixOverrides")));
            case "set":
                return new SetFragment(parse(element));
            case "choose":
                List<SqlFragment> whens = new ArrayList<>();
                SqlFragment otherwise = null;
                // Only when and otherwise children count, and whens keep document order; other
                // elements are ignored, and when otherwise repeats, the last one wins.
                for (Element child : children(element)) {
                    if ("when".equals(child.getTagName())) {
                        whens.add(new WhenFragment(parse(child), child.getAttribute("test")));
                    } else if ("otherwise".equals(child.getTagName())) {
                        otherwise = parse(child);
                    }
                }
                return new ChooseFragment(whens, otherwise);
            default:
                throw new IllegalArgumentException("unknown influxdb mapper tag: " + element.getTagName());
        }
    }

    private static List<String> overrides(String value) {
        // The pipe is escaped because split takes a regex; for example "AND |OR " gives ["AND ",
        // "OR "], and an empty attribute gives null, meaning no override.
        return value.isEmpty() ? null : Arrays.asList(value.split("\\|"));
    }

    /**
     * Collects only direct element children, in document order, skipping text and other nodes.
     */
    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }
}
