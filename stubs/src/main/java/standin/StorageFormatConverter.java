// The stand-in host's format converter: takes storage format only (no wiki markup), checks that it parses and hands it back.
package standin;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xml.XhtmlEntityResolver;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

@Component
public class StorageFormatConverter implements FormatConverter {
    /** The XHTML entity sets, so named entities such as &nbsp; parse. */
    private static final String ENTITIES = "<!DOCTYPE storage-format ["
            + "<!ENTITY % HTMLlat1 PUBLIC \"-//W3C//ENTITIES Latin 1 for XHTML//EN\" \"xhtml-lat1.ent\"> %HTMLlat1;"
            + "<!ENTITY % HTMLsymbol PUBLIC \"-//W3C//ENTITIES Symbols for XHTML//EN\" \"xhtml-symbol.ent\"> %HTMLsymbol;"
            + "<!ENTITY % HTMLspecial PUBLIC \"-//W3C//ENTITIES Special for XHTML//EN\" \"xhtml-special.ent\"> %HTMLspecial;]>";

    @Override
    public String convertToStorageFormat(String content, PageContext pageContext) throws XhtmlException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new XhtmlEntityResolver());
            builder.setErrorHandler(new DefaultHandler());
            builder.parse(new InputSource(new StringReader(ENTITIES + "<storage-format>" + content + "</storage-format>")));
            return content;
        } catch (Exception e) {
            throw new XhtmlException("not well-formed storage format: " + e.getMessage(), e);
        }
    }
}
