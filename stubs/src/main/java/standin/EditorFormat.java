// The stand-in host's editor format: storage to editor and back (host-only ac:/ri: markup kept in placeholders), and the storage format cleaner.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.xml.XhtmlEntityResolver;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Plain XHTML passes through as written. Each host-only element (ac:..., ri:...) becomes, in the editor, a
 * placeholder {@code <span class="standin-host-markup" data-storage="(the element's markup)">name</span>} that
 * {@link #convert} turns back into exactly that markup. Input that is not well-formed throws XhtmlException.
 */
@Component("editRenderer")
public class EditorFormat implements Renderer, EditorConverter, StorageFormatCleaner {
    private static final String ENTITIES = "<!DOCTYPE root ["
            + "<!ENTITY % l PUBLIC \"-//W3C//ENTITIES Latin 1 for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-lat1.ent\"> %l;"
            + "<!ENTITY % y PUBLIC \"-//W3C//ENTITIES Symbols for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-symbol.ent\"> %y;"
            + "<!ENTITY % s PUBLIC \"-//W3C//ENTITIES Special for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-special.ent\"> %s;]>";
    private static final Pattern STORAGE = Pattern.compile("\\sdata-storage\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    /** Storage to editor format. */
    @Override
    public String render(String storageFormat, ConversionContext conversionContext) {
        try {
            checkWellFormed(storageFormat);
        } catch (XhtmlException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Every ac: and ri: element becomes the same plain span, whereas the host's editor turns
        // links into anchors and macros into macro placeholders.
        return replaceElements(storageFormat, (name, startTag, element) -> name.startsWith("ac:") || name.startsWith("ri:")
                ? "<span class=\"standin-host-markup\" data-storage=\"" + StringEscapeUtils.escapeXml10(element) + "\">" + name + "</span>"
                : null);
    }

    /** Editor to storage format. */
    @Override
    public String convert(String editorFormat, ConversionContext conversionContext) throws XhtmlException {
        checkWellFormed(editorFormat);
        return replaceElements(editorFormat, (name, startTag, element) -> {
            Matcher storage = STORAGE.matcher(startTag);
            return storage.find() ? StringEscapeUtils.unescapeXml(storage.group(2) != null ? storage.group(2) : storage.group(3)) : null;
        });
    }

    /** Drops script elements; answers the input as it is when it is not well-formed. */
    @Override
    public String cleanQuietly(String storageFormat) {
        try {
            checkWellFormed(storageFormat);
        } catch (XhtmlException | RuntimeException e) {
            return storageFormat;
        }
        // Only script elements go; attributes such as onclick stay, whereas the host's cleaner
        // strips those as well.
        return replaceElements(storageFormat, (name, startTag, element) -> name.equalsIgnoreCase("script") ? "" : null);
    }

    /** Gives an element's replacement, or null to keep it as it is (and look inside it). */
    private interface Replacement {
        String of(String name, String startTag, String element);
    }

    /** The well-formed markup with each outermost element that has a replacement replaced; all else stays as written. */
    private static String replaceElements(String markup, Replacement replacement) {
        StringBuilder out = new StringBuilder();
        int done = 0;
        for (int at = markup.indexOf('<'); at >= 0; at = markup.indexOf('<', at)) {
            int end = tagEnd(markup, at);
            String name = startTagName(markup, at, end);
            if (name != null) {
                int elementEnd = elementEnd(markup, at, end);
                String replaced = replacement.of(name, markup.substring(at, end), markup.substring(at, elementEnd));
                if (replaced != null) {
                    out.append(markup, done, at).append(replaced);
                    done = end = elementEnd;
                }
            }
            at = end;
        }
        return out.append(markup.substring(done)).toString();
    }

    /** Parses the fragment with the XHTML entity sets; a fault becomes an XhtmlException naming its line and column in the fragment. */
    static void checkWellFormed(String fragment) throws XhtmlException {
        if (fragment == null) throw new XhtmlException("No content");
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new XhtmlEntityResolver());
            builder.setErrorHandler(new DefaultHandler());
            builder.parse(new InputSource(new StringReader(ENTITIES + "<root>\n" + fragment + "</root>")));
        } catch (SAXParseException e) {
            throw new XhtmlException("Line " + (e.getLineNumber() - 1) + ", column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new XhtmlException(e.getMessage(), e);
        }
    }

    /** The end (exclusive) of the markup starting with '<' at {@code at}: a tag, comment, CDATA section or instruction. */
    private static int tagEnd(String s, int at) {
        if (s.startsWith("<!--", at)) return s.indexOf("-->", at) + 3;
        if (s.startsWith("<![CDATA[", at)) return s.indexOf("]]>", at) + 3;
        if (s.startsWith("<?", at)) return s.indexOf("?>", at) + 2;
        int i = at + 1;
        while (s.charAt(i) != '>') {
            char c = s.charAt(i);
            i = c == '"' || c == '\'' ? s.indexOf(c, i + 1) + 1 : i + 1;
        }
        return i + 1;
    }

    /** The element name of a start tag (also an empty-element tag) spanning at..end, else null. */
    private static String startTagName(String s, int at, int end) {
        char first = s.charAt(at + 1);
        if (first == '/' || first == '!' || first == '?') return null;
        int i = at + 1;
        while (i < end && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/' && s.charAt(i) != '>') i++;
        return s.substring(at + 1, i);
    }

    /** The end (exclusive) of the element whose start tag spans at..startEnd, in well-formed markup. */
    private static int elementEnd(String s, int at, int startEnd) {
        if (s.charAt(startEnd - 2) == '/') return startEnd;
        int depth = 1;
        int i = startEnd;
        while (depth > 0) {
            int open = s.indexOf('<', i);
            i = tagEnd(s, open);
            if (s.charAt(open + 1) == '/') depth--;
            else if (startTagName(s, open, i) != null && s.charAt(i - 2) != '/') depth++;
        }
        return i;
    }
}
