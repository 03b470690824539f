// The stand-in host's format converter: takes storage format only (no wiki markup), checks that it parses and hands it back.
package standin;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.renderer.PageContext;

import org.springframework.stereotype.Component;

@Component
public class StorageFormatConverter implements FormatConverter {
    /** Parsed with the XHTML entity sets, so named entities such as &nbsp; are accepted. */
    @Override
    public String convertToStorageFormat(String content, PageContext pageContext) throws XhtmlException {
        EditorFormat.checkWellFormed(content);
        // Returned unchanged, where Confluence converts editor format to storage format.
        return content;
    }
}
