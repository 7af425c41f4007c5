package com.evrerel.ercs.mail.helper;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Makes mail HTML safe to show: removes scripts, frames, embedded objects, forms, refresh
 * redirects, event handler attributes and javascript: links.
 */
public class HtmlSanitizer {
    private static final String[] REMOVED_TAGS = {"script", "iframe", "frame", "frameset", "object", "embed",
            "applet", "form", "base"};

    public static String sanitize(String html) {
        if (html == null) {
            return "";
        }
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setOmitXmlDeclaration(true);
        properties.setOmitComments(true);
        properties.setNamespacesAware(false);
        properties.setAdvancedXmlEscape(false);
        properties.setTranslateSpecialEntities(false);
        properties.setRecognizeUnicodeChars(false);
        TagNode root = cleaner.clean(html);
        clean(root);
        return new SimpleHtmlSerializer(properties).getAsString(root, "UTF-8");
    }

    private static void clean(TagNode node) {
        List<TagNode> children = new ArrayList<TagNode>();
        for (Object child : node.getChildTags()) {
            children.add((TagNode) child);
        }
        for (TagNode child : children) {
            String name = child.getName() != null ? child.getName().toLowerCase(Locale.US) : "";
            if (isRemoved(name) || isRefresh(child)) {
                child.removeFromTree();
                continue;
            }
            clean(child);
        }
        Map<String, String> attributes = node.getAttributes();
        for (String attr : new ArrayList<String>(attributes.keySet())) {
            String value = attributes.get(attr);
            String lower = attr.toLowerCase(Locale.US);
            if (lower.startsWith("on")) {
                node.removeAttribute(attr);
            } else if (value != null && value.replaceAll("\\s", "").toLowerCase(Locale.US).startsWith("javascript:")) {
                node.removeAttribute(attr);
            }
        }
    }

    private static boolean isRemoved(String name) {
        for (String tag : REMOVED_TAGS) {
            if (tag.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRefresh(TagNode node) {
        return "meta".equalsIgnoreCase(node.getName())
                && "refresh".equalsIgnoreCase(node.getAttributeByName("http-equiv"));
    }
}
