// Stand-in for the host's API: converts the editor's representation into storage format.
package com.atlassian.confluence.content.render.xhtml.editor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface EditorConverter {
    String convert(String editorFormat, ConversionContext conversionContext) throws XhtmlException;
}
