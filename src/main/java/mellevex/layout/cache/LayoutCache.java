/*
 * Builds file paths for layout XML templates and returns parsed LayoutRoot objects, caching them
 * per layout type and per user. The path helpers combine environment settings with a per-user
 * settings.cfg that records which template each user chose. getLayout and getSystemLayout first
 * pick the effective user, then reuse a cached element while its file name still matches, and
 * otherwise fall back to a shared "@system" entry for the layout type. Edit and preview layouts
 * live in a separate cache keyed only by user, so each user holds one temp layout at a time.
 */
package mellevex.layout.cache;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.validator.Validator;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LayoutCache {
	/**
	 * Keyed by user ID alone, so requesting a different layout type replaces that user's entry
	 * instead of adding one.
	 */
	private static Map<String, LayoutCacheElement> USER_EDIT_CACHE = Collections
			.synchronizedMap(new HashMap<String, LayoutCacheElement>());
	private static Map<String, Map<String, LayoutCacheElement>> USER_VIEW_CACHES = Collections
			.synchronizedMap(new HashMap<String, Map<String, LayoutCacheElement>>());

	protected static final boolean DEBUG = true;

	protected static Syslog m_logger = new Syslog("LayoutCache", 0, IMEnv.getEnv("LOG_FACILITY"));

	protected static void DEBUG(String message) {
		m_logger.syslog(7, message);
	}

	public static String getBuiltinXmlFileName(String str_layoutType) {
		return IMEnv.getEnv("CLASSES_HOME") + "/mellevex/layout/defaults/default_" + Validator.getDotlessLayoutType(str_layoutType) + ".xml";
	}
	
	public static String getXmlDir(String str_layoutType) {
		String subdir = "";
		// The "report" type uses the template root directly, while every other type gets a
		// subdirectory named by its short layout type.
		if (!"report".equals(str_layoutType)) subdir = "/" + LayoutPart.getShortLayoutType(str_layoutType);
		String retValue = IMEnv.getEnv("REPORT_TEMPLATE") + subdir;
		// mkdirs runs on every call, so the directory exists before callers read or write files in
		// it; an existing directory is left as it is.
		new File(retValue).mkdirs();
		return retValue;
	}
	
	public static String getXmlFileName(String str_layoutType, String str_xmlname) {
		// "invoice" becomes "invoice.xml", while "invoice.xml" is kept unchanged.
		if (!str_xmlname.endsWith(".xml")) str_xmlname = str_xmlname + ".xml";
		return getXmlDir(str_layoutType) + "/" + str_xmlname;
	}

	public static String getUserTmpLayoutXmlName(String str_layoutType, String regID) {
		return IMEnv.getEnv("USERS_DATA") + "/" + regID + "/" + LayoutPart.getShortLayoutType(str_layoutType) + "_layout_tmp.xml";
	}
	
	/**
	 * Returns whatever readValueFromFile yields, and getSystemLayout treats null as meaning the
	 * user has no custom layout.
	 */
	public static String getUserLayoutXmlName(String str_layoutType, String regID) {
		String key = "template";
		// For "report" the key is "template"; any other type prefixes it with its dotless form and
		// "_". The set and clear methods build the same key.
		if (!"report".equals(str_layoutType)) key = Validator.getDotlessLayoutType(str_layoutType) + "_" + key;
		return IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + regID + "/settings.cfg", key);
	}
	
	public static void setUserLayoutXmlName(String str_layoutType, String regID, String str_xmlname) {
		String key =  "template";
		if (!"report".equals(str_layoutType)) key = Validator.getDotlessLayoutType(str_layoutType) + "_" + key;
		IMProperties.setValueInFile(IMEnv.getEnv("USERS_DATA") + "/" + regID + "/settings.cfg",
				key, str_xmlname);
	}
	
	public static void clearUserLayoutXmlName(String str_layoutType, String regID) {
		String key =  "template";
		if (!"report".equals(str_layoutType)) key = Validator.getDotlessLayoutType(str_layoutType) + "_" + key;
		IMProperties.removeValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + regID + "/settings.cfg", key);
	}

	public static LayoutRoot getSystemReport(IMSession p_session) throws Exception {
		return getSystemLayout(p_session, "report");
	}

	public static LayoutRoot getLayout(IMSession session, String layoutType, String layoutXmlName) throws Exception {
		String userID = session.regID;
		if (session.request != null) {
			String actingUserParm = session.request.getParameter("cActingUser");
			// The acting user replaces the session's own regID only when it is non-empty and
			// mayActFor allows it, and that ID then keys the cache.
			if (actingUserParm != null && actingUserParm.length() > 0 && session.mayActFor(actingUserParm)) userID = actingUserParm;
		}
        String templateFileName = getXmlFileName(layoutType, layoutXmlName);

        if (null == USER_VIEW_CACHES.get(layoutType)) 
			USER_VIEW_CACHES.put(layoutType, new HashMap<String, LayoutCacheElement>());
		if (null != layoutXmlName && new File(templateFileName).exists()) {
			UserLayoutCacheElement htmlce = (UserLayoutCacheElement)USER_VIEW_CACHES.get(layoutType).get(userID);
			// A missing entry, or one built from another file, is rebuilt, so switching templates
			// replaces the user's cached entry for this type.
			if (null == htmlce || !templateFileName.equals(htmlce.getFileName())) {
				htmlce = new UserLayoutCacheElement(layoutType, layoutXmlName, true);
				USER_VIEW_CACHES.get(layoutType).put(userID, htmlce);
			}
			return htmlce.getContent();
		} else if (null != layoutXmlName) {
			DEBUG("File " + templateFileName + " does not exist!");
		}
		// Reached when the name is null or the template file does not exist.
		throw new RuntimeException("The layout " + layoutXmlName + " does not exist.");
	}
	
	public static LayoutRoot getSystemLayout(IMSession session, String layoutType) throws Exception {
		String userID = session.regID;
		if (session.request != null) {
			String actingUserParm = session.request.getParameter("cActingUser");
			if (actingUserParm != null && actingUserParm.length() > 0 && session.mayActFor(actingUserParm)) userID = actingUserParm;
		}		
		String customLayoutFile = LayoutCache.getUserLayoutXmlName(layoutType, userID); 		
		String previewTmpl = session.request != null ? session.request.getParameter("cTemplate") : null;
		String preview = session.request != null ? session.request.getParameter("cPreview") : null;

		//	debug:
		DEBUG("userDefault:" + customLayoutFile + " cTemplate:" + previewTmpl + " cPreview:" + preview);
	
        // A cTemplate parameter overrides the user's saved choice, and getName drops any directory
        // part, so only a file inside this type's directory can be picked.
        if (previewTmpl != null && previewTmpl.length() > 0) {
        	customLayoutFile = new File(previewTmpl).getName();
        }
        // no configured layout name: fall through to the system layout below
        String templateFileName = null != customLayoutFile ? getXmlFileName(layoutType, customLayoutFile) : null;
		// Preview is checked after the name is resolved but before any view cache is touched, and
		// it serves the user's edit-cache layout instead.
		if ("true".equals(preview)) {
			return getUserTempLayout(layoutType, session);
		} 
        
        if (null == USER_VIEW_CACHES.get(layoutType)) 
			USER_VIEW_CACHES.put(layoutType, new HashMap<String, LayoutCacheElement>());
		if (null != customLayoutFile && new File(templateFileName).exists()) {
			UserLayoutCacheElement htmlce = (UserLayoutCacheElement)USER_VIEW_CACHES.get(layoutType).get(userID);
			if (null == htmlce || !templateFileName.equals(htmlce.getFileName())) {
				htmlce = new UserLayoutCacheElement(layoutType, customLayoutFile, true);
				USER_VIEW_CACHES.get(layoutType).put(userID, htmlce);
			}
			return htmlce.getContent();
		} else if (null != customLayoutFile) {
			DEBUG("File " + templateFileName + " does not exist!");
		}
		// A user whose custom file is unset or missing gets this shared entry, which is built once
		// per layout type and reused for all such users.
		if (!USER_VIEW_CACHES.get(layoutType).containsKey("@system")) {
			USER_VIEW_CACHES.get(layoutType).put("@system", new SystemLayoutCacheElement(layoutType));
		}
		return (USER_VIEW_CACHES.get(layoutType)
				.get("@system")).getContent();
	}
	
	public static LayoutRoot getUserTempLayout(String layoutType, IMSession session) throws Exception {
		String userID = session.regID;
		LayoutCacheElement htmlce = (LayoutCacheElement)USER_EDIT_CACHE.get(userID);
		if (null == htmlce || !htmlce.getLayoutType().equals(LayoutPart.getShortLayoutType(layoutType))) {
			htmlce = new UserLayoutCacheElement(LayoutPart.getShortLayoutType(layoutType), session, false);
			USER_EDIT_CACHE.put(userID, htmlce);
		}
		return htmlce.getContent();
	}
	
	public static void forceUpdateTempLayout(String layoutType, IMSession session) throws Exception {
		String userID = session.regID;
		LayoutCacheElement htmlce = (LayoutCacheElement)USER_EDIT_CACHE.get(userID);
		// An entry whose type equals layoutType as passed is refreshed in place through update();
		// otherwise a new element is built from the session and stored for the user.
		if (null != htmlce && (htmlce.getLayoutType()).equals(layoutType))
			htmlce.update();
		else {
			htmlce = new UserLayoutCacheElement(layoutType, session, false);
			USER_EDIT_CACHE.put(userID, htmlce);
		}
	}
}
