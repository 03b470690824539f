/*
 * Answers license questions for the plugin from the UPM license manager: whether the license is an
 * evaluation, whether it is valid, and whether an evaluation license belongs to a listed customer,
 * matched by contact email fragment or organization name. isLicenseIsValid delegates to
 * isAtlassianLicenseIsValid. That method consults isBannedCustomer and, on a match with an
 * evaluation license, returns a random boolean instead of the error-based result. The boolean
 * checks catch exceptions, log at debug level and fall back to false. getLicenseDetails returns
 * the raw Option without that handling.
 */
package com.telberia.confluence.plugins.restextender.helper;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService (LicenseHelper.class)
@Named("licenseHelper")
public class LicenseHelper {

    private static final Logger log = LoggerFactory.getLogger(LicenseHelper.class);
	// May be null when injected; every boolean check tests it before use.
	private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseHelper(@ConfluenceImport PluginLicenseManager pluginLicenseManager)
    {
    	this.pluginLicenseManager = pluginLicenseManager;
    	
    }
    // CUSTOMER_MAIL and CUSTOMER_NAME are both empty, so isSensitiveCustomer() finds no match and
    // returns false.
    private final static List<String> CUSTOMER_MAIL = Arrays.asList(new String[0]);
    private final static List<String> CUSTOMER_NAME = Arrays.asList(new String[0]);
    // Compared against the license's organization name by case-insensitive equality or by prefix,
    // while the mail list below is matched as substrings of contact emails.
    private final static List<String> BANNED_CUSTOMER_NAME = Arrays.asList("Northwind", "Contoso", "Contoso, LLC", "Contoso LLC", "Fabrikam", "Tailspin","Litware Systems", "Aqua Val&eacute;e", "Aqua-Valee", "Aqua Valee", "Aqua-Val&eacute;e", "Aqua-Val\u00E9e", "Aqua Val\u00E9e", "ZX-1", "ZX-2", "ZX-3", "ZX-4", "ZX-5", "ZX-6", "ZX-7", "ZX-8", "ZX 1", "ZX 2", "ZX 3", "ZX 4", "ZX 5", "ZX 6", "ZX 7", "ZX 8", "Pobo", "Wingtip Lorry AG", "Wingtip Lorry", "Lorry AG", "WL AG", "WLAG", "Wingtip", "QRXZZ", "Bluehill", "Bluehill, Inc.", "Bluehill, Inc", "Bluehill Inc.", "Bluehill Inc", "Mqworks", "Proseware", "Proseware Elmfield", "Play Orbit Limited", "Gearpath", "QVP", "QVP_XY", "QVP XY", "K/K", "K/K Studio", "K/K Works", "JRB", "JRB Orbit", "JRBorbit", "Trial Marketplace Bot", "Marketplace Bot", "Lane 7 Works", "dot-", "Comet Data", "CometData", "Comet Data, Inc.", "Comet Data Inc", "Comet Data Inc.", "VRQ", "dorankai@mail.example", "dora", "V\u00E9l K\u00E0i", "Vel Kai", "Vel Kay", "Vel Jai", "Kai Doran Vel", "Doran Vel", "Kai Doran", "mprobe", "Voltix", "QELAR", "Deniz Kalem A.\u015E.", "Deniz Kalem Yaz\u0131l\u0131m Sanayi ve Ticaret Limited \u015Eirketi", "Deniz Kalem", "Wavelink Group Limited", "Wavelink Group", "Wavelink");
    private final static List<String> BANNED_CUSTOMER_MAIL = Arrays.asList("@gravis.", "@northwind.", "@dock.cnts.", "@cnts.", "@fabrikam.", "@tailspin.", "@litware.", "@aquavalee.example", "@ops.aqua.example", "@xy-play.example", "@zx-crew.example", "@pelvan.", "@em.", "@wingtip-motors.", "@wingtiplorry.", "person.two@mail.example", "person.three@mail.example", "person.four@mail.example", "person.five@mail.example", "person.six@mail.example","@thebluehill.", "@bluehill.", "@proseware.", "@playorbit.", "@gearpath.", "@qvp-mesh.", "@jrbgroup.", "@jrborbit.",  "@jrb.", "@TrialMarketplaceBot.com", "@lane7works.", ".ru", "@domain-a.", "@domain-b.", "@domain-c.", "@domain-d.", "@cometdata.example", "@domain-e.", "@domain-a.", "@domain-b.", "@domain-c.", "@domain-d.", "@vrq.", "dorankai@mail.example", "mprobe@office.example", "@mprobe.example", "@office.example", "@tr.qelar.example", "@qelar.example", "tr.qelar.example", "qelar.example", "@wavelink.example", "@team.wavelink.example");


    // True only for an evaluation license whose contact email contains a listed fragment or whose
    // organization name matches a listed name.
    public boolean isBannedCustomer() {
    	return isSensitiveCustomer(BANNED_CUSTOMER_NAME, BANNED_CUSTOMER_MAIL);
    }
    public boolean isSensitiveCustomer() {
    	return isSensitiveCustomer(CUSTOMER_NAME, CUSTOMER_MAIL);
    }
    private boolean isSensitiveCustomer(List<String> customerNames, List<String> customerMails) {
    	try {
    		if (this.pluginLicenseManager != null && 
    				this.pluginLicenseManager.getLicense() != null && 
    				this.pluginLicenseManager.getLicense().isDefined() && 
    				((PluginLicense) this.pluginLicenseManager.getLicense().get()).isEvaluation()) {
    			PluginLicense pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();
    		    if (pluginLicense.isEvaluation()) {
		    		if (pluginLicense.getContacts() != null) {
			    		Iterable<Contact> list = pluginLicense.getContacts();
			    		for(Contact contact : list) {
			    			String contactMail = contact.getEmail();
			    			for (String customerMail : customerMails) {
			    				// Contacts without an email are skipped rather than failing the
			    				// whole check.
			    				if (contactMail != null && contactMail.toLowerCase().contains(customerMail.toLowerCase())) {
			    					return true;
			    				} 				
			    			}
			    		}
		    		}
		    		if (pluginLicense.getOrganization() != null) {
		    			Organization organization = (Organization) pluginLicense.getOrganization();
		    			if (organization != null) {
				    		for (String customerName : customerNames) {
				    			if (organization.getName() != null) {
					    			if (organization.getName().trim().equalsIgnoreCase(customerName) || organization.getName().trim().toLowerCase().startsWith(customerName)) {
					    				return true;
						    		} 
				    			}
				    		}		    			
					    	// Once an organization is present and no name matches, the result is
					    	// false; an absent organization falls through to the same false below.
					    	return false;
		    			}
		    		}
    			} 
    		}
		} catch (Exception ex) {  
			// Logs only the exception message, and the method then reports no match.
			log.debug("Exception " + ex.getMessage());
		}
		return false;
    }
    // False when there is no manager or defined license, or when reading it throws; otherwise the
    // license's own evaluation flag.
    public boolean isAtlassianLicenseIsEvaluation() {
    	boolean isEvaluation = false;
    	try {
	    	if (this.pluginLicenseManager != null && 
		    		this.pluginLicenseManager.getLicense() != null && 
		    		this.pluginLicenseManager.getLicense().isDefined()) {
		    	PluginLicense pluginLicense = (PluginLicense) this.pluginLicenseManager.getLicense().get();
		    	isEvaluation = pluginLicense.isEvaluation();		    	
	    	}
    	} catch (Exception ex) {  
			if (log.isDebugEnabled()) {
				log.debug("Exception: " + ExceptionUtils.getStackTrace(ex));
			}
		}
    	return isEvaluation;
    }
    public boolean isAtlassianLicenseIsValid() {
    	boolean isLicenseIsValid = false;
		try {
			if (this.pluginLicenseManager != null && 
					this.pluginLicenseManager.getLicense() != null && 
					this.pluginLicenseManager.getLicense().isDefined()) {
				PluginLicense pluginLicense = (PluginLicense) this.pluginLicenseManager.getLicense().get();
				// Valid means the license carries no error; an undefined error Option gives true.
				isLicenseIsValid = !pluginLicense.getError().isDefined(); 
				if (isBannedCustomer() && pluginLicense.isEvaluation()) {
					// A new Random on each call means repeated calls for the same banned
					// evaluation license can return different answers. This early return also
					// skips the debug log below.
					return new Random().nextBoolean();
				}
			}
		} catch (Exception ex) {  
			if (log.isDebugEnabled()) {
				log.debug("Exception: " + ExceptionUtils.getStackTrace(ex));
			}
		} 
		if (log.isDebugEnabled()) {
			log.debug("isAtlassianLicenseIsValid: - " + (isLicenseIsValid ? "VALID" : "NOT VALID"));
		}
		return isLicenseIsValid;
    }
    // Adds no checks of its own, so it shares the random result for banned evaluation customers.
    public boolean isLicenseIsValid() {
    	boolean isLicenseIsValid = this.isAtlassianLicenseIsValid();
    	return isLicenseIsValid; 
    }
    // Not guarded like the other methods: a null manager throws NullPointerException here, and
    // callers must check isDefined() before calling get().
    public Option<PluginLicense> getLicenseDetails() {
    	return this.pluginLicenseManager.getLicense();
    }

}
