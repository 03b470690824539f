// Stand-in for the host's API: answers the XHTML entity sets (Latin 1, Symbols, Special) by public id, offline.
package com.atlassian.confluence.xml;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.translate.EntityArrays;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XhtmlEntityResolver implements EntityResolver {
    private static final Set<String> SPECIAL = Set.of("OElig", "oelig", "Scaron", "scaron", "Yuml", "circ", "tilde",
            "ensp", "emsp", "thinsp", "zwnj", "zwj", "lrm", "rlm", "ndash", "mdash", "lsquo", "rsquo", "sbquo",
            "ldquo", "rdquo", "bdquo", "dagger", "Dagger", "permil", "lsaquo", "rsaquo", "euro");

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        if ("-//W3C//ENTITIES Latin 1 for XHTML//EN".equals(publicId)) {
            return declarations(EntityArrays.ISO8859_1_ESCAPE, null);
        }
        if ("-//W3C//ENTITIES Symbols for XHTML//EN".equals(publicId)) {
            return declarations(EntityArrays.HTML40_EXTENDED_ESCAPE, false);
        }
        if ("-//W3C//ENTITIES Special for XHTML//EN".equals(publicId)) {
            return declarations(EntityArrays.HTML40_EXTENDED_ESCAPE, true);
        }
        return null;
    }

    /** Entity declarations for a table of character to "&name;"; special null takes all, else only (or all but) the special set. */
    private static InputSource declarations(Map<CharSequence, CharSequence> table, Boolean special) {
        StringBuilder dtd = new StringBuilder();
        for (Map.Entry<CharSequence, CharSequence> entry : table.entrySet()) {
            String name = entry.getValue().toString();
            name = name.substring(1, name.length() - 1);
            if (special != null && special != SPECIAL.contains(name)) continue;
            dtd.append("<!ENTITY ").append(name).append(" \"&#").append(Character.codePointAt(entry.getKey(), 0)).append(";\">\n");
        }
        InputSource source = new InputSource(new StringReader(dtd.toString()));
        return source;
    }
}
