/*
 * Stores string values in the instance-wide global plugin settings and splits values longer than
 * 98,500 characters into chunks saved under key, key.1, key.2 and so on. setString writes the
 * chunks and then deletes higher-numbered chunks left by an earlier, longer value. getString reads
 * the base key and appends numbered chunks until one is missing. The data-value wrappers delegate
 * to these, except removePluginDataValue, which deletes only the base key.
 */
package com.telberia.confluence.plugins.restextender.helper;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService (ExtenderConfiguration.class)
@Named("extenderConfiguration")
public class ExtenderConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ExtenderConfiguration.class);
    // Chunk size for setString. A 200,000-character value becomes chunks of 98,500, 98,500 and
    // 3,000 characters, stored at key, key.1 and key.2.
    private static final int LENGTH_LIMIT = 98500;
	private static final String DEFAULT_EMPTY_VALUE = "";
    private final PluginSettings pluginSettings;

    @Inject
    public ExtenderConfiguration(@ConfluenceImport PluginSettingsFactory pluginSettingsFactory)
    {
		// Global settings are shared by the whole Confluence instance, so every key here is
		// instance-wide.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }
    
    // Returns null when the key was never set, and "" when the stored value is blank.
    public Object getPluginDataValue(String dataKey) {
        return getString(dataKey, DEFAULT_EMPTY_VALUE);
    }

	// Deletes only the base key; any numbered chunks stay stored, but getString returns null once
	// the base key is gone.
	public void removePluginDataValue(String dataKey) {
		pluginSettings.remove(dataKey);
	}

    public void setPluginDataValue(String dataKey, String value) {
        setString(dataKey, value);
    }

	public String getString(String key, String defaultValue)
	{
		Object value = pluginSettings.get(key);
		// A missing base key yields null rather than defaultValue, and no numbered chunks are
		// read.
		if (value == null)
		{
			return null;
		} 
		else if ( StringUtils.isBlank( value + "" ) )
		{
			// The blank test works on the value's string form, so a whitespace-only stored value
			// comes back as defaultValue rather than as the whitespace.
			return defaultValue;
		}
		else
		{
			String stringValue = value.toString();
			
			if (log.isDebugEnabled()) {
				log.debug("0 - GET INIT - Length: " + stringValue.length());
				log.debug("0 - GET key  - " + key);
				log.debug("0 - GET part - " + stringValue);
			}
			
			// Long values are stored split across "key", "key.1", "key.2", ...
			for ( int index = 1; index < 500; index++ )
			{
				// Reads at most chunks 1 through 499 and stops at the first missing index, so a
				// gap ends the value there.
				Object objectPart = pluginSettings.get(key + "." + index);
				if ( objectPart == null )
				{
					break;
				} 
				else
				{
					String part = objectPart.toString();
					if (log.isDebugEnabled()) {
						log.debug( index + " - GET INIT - Length: " + part.length() );
						log.debug( index + " - GET key  - " + key + "." + index );
						log.debug( index + " - GET part - " + part );
					}
					stringValue = stringValue + part;
				}
			}
			return stringValue;
		}
	}
	
	public void setString(String key, String value)
	{
		if ( value != null )
		{
			int index = 0;
			List<String> parts = getParts(value, LENGTH_LIMIT);
			// getParts returns an empty list only for "", so an empty string is stored as-is under
			// the base key.
			if ( parts.isEmpty() )
			{
				pluginSettings.put(key, value);
			} 
			else
			{
				for ( String part : parts )
				{
					if (log.isDebugEnabled()) {
						log.debug( index + " - SET INIT - Length: " + part.length() );
						log.debug( index + " - SET key  - " + ( index > 0 ? key + "." + index : key ) );
						log.debug( index + " - SET part - " + part );
					}
					// Chunk 0 goes under the bare key and later chunks under key.N, matching the
					// names getString reads back.
					pluginSettings.put(index > 0 ? key + "." + index : key, part);
					index++;
				}
			}
			
			// Remove leftover parts of a previously longer value
			for ( int i = index; i < 500; i++ )
			{
				if (log.isDebugEnabled()) {
					log.debug( index + " - CLEAR key - " + ( i > 0 ? key + "." + i : key ));
				}
				// Cleanup starts just past the last chunk written. For example, if the old value
				// had three chunks and the new one has one, key.1 and key.2 are removed and the
				// loop stops when key.3 is absent.
				Object objectPart = pluginSettings.get(key + "." + i);
				if ( objectPart == null )
				{
					break;
				}
				pluginSettings.remove(key + "." + i);
			}
		} 
		else
		{
			pluginSettings.put(key, value);
		}	
		
	}
	
	// Splits the string into consecutive substrings of at most partitionSize characters, the last
	// one possibly shorter. partitionSize must be positive, since i would never advance otherwise.
	private static List<String> getParts(String string, int partitionSize) 
	{
		List<String> parts = new ArrayList<String>();
		int len = string.length();
		for (int i = 0; i < len; i += partitionSize){
		    parts.add(string.substring(i, Math.min(len, i + partitionSize)));
		}
		return parts;
	}

    
}
