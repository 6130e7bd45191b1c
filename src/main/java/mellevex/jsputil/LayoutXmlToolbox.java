/*
 * Builds HTML fragments for the page that manages layout XML files, image attachments and
 * validator sources: multipart upload forms and select boxes filled from files on disk. The select
 * builders read the directory for a layout type from LayoutCache or Validator, list matching names
 * through FilterNames, and mark one option selected by comparing names. All fragments are indented
 * by passing a prefix string through indent and unIndent, which defer to LayoutPart. Every method
 * is static, and state lives only in the file system and the session passed in.
 */
package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.FilterNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayoutXmlToolbox {

    /**
     * Returns a FORM that wraps two table cells, so the caller must place it inside a table row.
     * The first cell holds the file picker and hidden fields; the second holds the upload link.
     * The file input's onChange copies the picked path into the hidden cFileName field, replacing
     * its placeholder "uploaded.xml". The op field set to "upload" and cLayoutType tell the
     * receiving request which action and layout type apply.
     */
    public static String getUploadFormTD(IMSession imSession, String xmlType, String indent0) {
        StringBuffer result = new StringBuffer();

        result.append(indent0+"<FORM name=\"uploadForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");

        String indent1 = indent(indent0);
        result.append(indent1+"<td valign=center>\n");

        String indent2 = indent(indent1);
        result.append(indent2+"<INPUT TYPE=\"FILE\" NAME=\"New\" onChange=\"cFileName.value = this.value;\">\n");
        result.append(indent2+"<input type=hidden name=\"cFileName\" value=\"uploaded.xml\">\n");
        result.append(indent2+"<input type=hidden name=\"cLayoutType\" value=\""+xmlType+"\">&nbsp;\n");
        result.append(indent2+"<input type=hidden name=\"op\" value=\"upload\">&nbsp;\n");

        // Each closing tag takes unIndent of the level inside it, mirroring the indent used for
        // its opening tag, so the output nests evenly.
        String indent1_0 = unIndent(indent2);
        result.append(indent1_0+"</td>\n");

        result.append(indent1_0+"<td valign=center>\n");

        String indent2_0 = indent(indent1_0);
        // The link runs the page's doUpload() script function, and Button supplies the button
        // markup for this session.
        result.append(indent2_0+"<a href=\"javascript:doUpload()\">"+ Button.getJsButton(imSession, "Upload", "")+"</a>\n");

        String indent1_1 = unIndent(indent2_0);
        result.append(indent1_1+"</td>\n");

        String indent_0 = unIndent(indent1_1);
        result.append(indent_0+"</form>\n");

        return result.toString();
    }

    /**
     * Same shape as the XML upload form, but the cell nests its own one-row table so the picker
     * and link stay side by side (nowrap). No onChange copies the picked file name here, so
     * cImageName keeps its fixed value, and op is "uploadImage".
     */
    public static String getUploadImageFormTD(IMSession imSession, String xmlType, String indent0) {
        StringBuffer result = new StringBuffer();

        result.append(indent0+"<FORM name=\"uploadImageForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");

        String indent1 = indent(indent0);
        result.append(indent1+"<td valign=center nowrap>\n");

        String indent2 = indent(indent1);
        result.append(indent2+"<table cellpadding=0 cellspacing=0>\n");

        String indent3 = indent(indent2);
        result.append(indent3+"<tr>\n");

        String indent4 = indent(indent3);
        result.append(indent4+"<td valign=center nowrap>\n");

        String indent5 = indent(indent4);
        result.append(indent5+"<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
        result.append(indent5+"<input type=hidden name=\"cImageName\" value=\"uploaded.xyz\">\n");
        result.append(indent5+"<input type=hidden name=\"cLayoutType\" value=\""+xmlType+"\">&nbsp;\n");
        result.append(indent5+"<input type=hidden name=\"op\" value=\"uploadImage\">&nbsp;\n");

        String indent4_0 = unIndent(indent5);
        result.append(indent4_0+"</td>\n");

        result.append(indent4_0+"<td valign=center nowrap>\n");

        String indent4_1 = indent(indent4_0);

        result.append(indent4_1+"<a href=\"javascript:doUploadImage()\">"+ Button.getJsButton(imSession, "Upload", "")+"</a>\n");

        String indent3_1 = unIndent(indent4_1);
        result.append(indent3_1+"</td>\n");

        String indent2_1 = unIndent(indent3_1);
        result.append(indent2_1+"</tr>\n");

        String indent1_1 = unIndent(indent2_1);
        result.append(indent1_1+"</table>\n");

        String indent0_1 = unIndent(indent1_1);
        result.append(indent0_1+"</td>\n");

        String indent_0 = unIndent(indent0_1);
        result.append(indent_0+"</form>\n");

        return result.toString();
    }

    /**
     * Same layout as the image upload form, but the file goes out under cValidatorName with the
     * action field validatorOp2 set to "upload". The link calls doUploadValidator() rather than a
     * shared upload script.
     */
    public static String getUploadValidatorFormTD(IMSession imSession, String xmlType, String indent0) {
        StringBuffer result = new StringBuffer();

        result.append(indent0+"<FORM name=\"uploadValidatorForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");

        String indent1 = indent(indent0);
        result.append(indent1+"<td valign=center nowrap>\n");

        String indent2 = indent(indent1);
        result.append(indent2+"<table cellpadding=0 cellspacing=0>\n");

        String indent3 = indent(indent2);
        result.append(indent3+"<tr>\n");

        String indent4 = indent(indent3);
        result.append(indent4+"<td valign=center nowrap>\n");

        String indent5 = indent(indent4);
        result.append(indent5+"<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
        result.append(indent5+"<input type=hidden name=\"cValidatorName\" value=\"uploaded.java\">\n");
        result.append(indent5+"<input type=hidden name=\"cLayoutType\" value=\""+xmlType+"\">&nbsp;\n");
        result.append(indent5+"<input type=hidden name=\"validatorOp2\" value=\"upload\">&nbsp;\n");

        String indent4_0 = unIndent(indent5);
        result.append(indent4_0+"</td>\n");

        result.append(indent4_0+"<td valign=center nowrap>\n");

        String indent4_1 = indent(indent4_0);

        result.append(indent4_1+"<a href=\"javascript:doUploadValidator()\">"+ Button.getJsButton(imSession, "Upload", "")+"</a>\n");

        String indent3_1 = unIndent(indent4_1);
        result.append(indent3_1+"</td>\n");

        String indent2_1 = unIndent(indent3_1);
        result.append(indent2_1+"</tr>\n");

        String indent1_1 = unIndent(indent2_1);
        result.append(indent1_1+"</table>\n");

        String indent0_1 = unIndent(indent1_1);
        result.append(indent0_1+"</td>\n");

        String indent_0 = unIndent(indent0_1);
        result.append(indent_0+"</form>\n");

        return result.toString();
    }

    public static String getXmlComboBox(IMSession imSession, String xmlType, String indent0, boolean onChange, String selectedFile) {
        return getXmlComboBox(imSession, xmlType, indent0, onChange, selectedFile, "system's built in default");
    }

    public static String getXmlComboBox(IMSession imSession, String xmlType, String indent0, boolean onChange, String selectedFile, String defaultName) {
        // An empty selection is made null so that it selects the default entry, the same as no
        // selection at all.
        if ("".equals(selectedFile)) {
            selectedFile = null;
        }
        StringBuffer result = new StringBuffer();

        String xmlDir = LayoutCache.getXmlDir(xmlType);
        FilterNames filter = new FilterNames(".xml", 2);
        File[] xmlFiles = new File(xmlDir).listFiles(filter);
        boolean noneFile = true;
        String onChangeStr = "";
        if (onChange) {
            onChangeStr = " onChange=\"doRefresh()\"";
        }
        result.append(indent0+"<select name=\"cFileName\""+onChangeStr+">\n");

        String indent = indent(indent0);

        String k = "";
        // For example, selectedFile "a.xml" with files a.xml and b.xml leaves the default
        // unselected and marks only a.xml; null or "@default@" marks the default instead.
        if (selectedFile == null || selectedFile.equals("@default@")) {
            k = " selected";
        }
        result.append(indent+"<option value=\"@default@\""+k+"> "+defaultName+"\n");

        for (int i = 0; i < xmlFiles.length; i++) {
            String name = xmlFiles[i].getName();
            k = "";
            if (name.equals(selectedFile)) {
                k = " selected";
            }
            result.append(indent+"<option value=\""+name+"\""+k+">"+name+"\n");

            noneFile = false;
        }
        String indent_0 = unIndent(indent);
        result.append(indent_0+"</select>\n");

        // noneFile is cleared inside the loop, so it stays true only if the listing was empty.
        if (onChange || !noneFile) {
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the name, not the path, of the newest file matching the pattern by lastModified, or
     * null when nothing matches. Ties keep the earlier entry because the comparison is strict:
     * with times 5, 9, 9 the second file wins.
     */
    public static String getLatestFile(String dirname, String which) {
        FilterNames filter = new FilterNames(which, 2);
        File[] files = new File(dirname).listFiles(filter);
        if (files.length == 0) {
            return null;
        }
        long latestTime = files[0].lastModified();
        String latestFile = files[0].getName();
        for (int i = 1; i < files.length; i++) {
            if (files[i].lastModified() > latestTime) {
                latestTime = files[i].lastModified();
                latestFile = files[i].getName();
            }
        }
        return latestFile;
    }

    public static String getLatestXml(IMSession imSession, String xmlType) {
        String xmlDir = LayoutCache.getXmlDir(xmlType);
        return getLatestFile(xmlDir, ".xml");
    }

    /**
     * Creates the directory first so list has a directory to read, then wraps the names in a
     * fixed-size list from Arrays.asList.
     */
    public static List<String> listFileNames(String dirname, String which) {
        FilterNames filter = new FilterNames(which, 2);
        new File(dirname).mkdirs();
        return Arrays.asList(new File(dirname).list(filter));
    }

    /**
     * Builds a cImageName select from the names AttachmentManager returns, and returns null when
     * it gives none, after building the markup.
     */
    public static String getImageComboBox(IMSession imSession, String indent0) {
        StringBuffer result = new StringBuffer("");

        String[] adminNameArray = AttachmentManager.getAdminNames();
        boolean noFile = true;

        result.append(indent0+"<select name=\"cImageName\">\n");
        String indent = indent(indent0);
        for (int i = 0; i < adminNameArray.length; i++) {
            String k = " selected";
            result.append(indent+"<option value=\""+adminNameArray[i]+"\""+k+">"+adminNameArray[i]+"\n");

            noFile = false;
        }
        String indent_0 = unIndent(indent);
        result.append(indent_0+"</select>\n");

        if (noFile) {
            return null;
        }

        return result.toString();
    }

    /**
     * Splits the .java sources in the type's validator directory into compiled and non-compiled
     * groups and renders them as optgroups of one cValidatorName select. A source counts as
     * compiled when a .class file with the same base name exists. The preselected option is
     * whichever .java file was modified most recently.
     */
    public static String getValidatorComboBox(IMSession imSession, String xmlType, String indent0) {
        StringBuffer result = new StringBuffer();

        String validatorDir = Validator.getValidatorDir(xmlType);

        List javaList = listFileNames(validatorDir, ".java");
        List classList = listFileNames(validatorDir, ".class");

        List validatorList = new ArrayList();
        List nonCompiledList = new ArrayList();

        for (int i = 0; i < javaList.size(); i++) {
            String javaFullName = (String) javaList.get(i);

            // Strips the extension by length, which assumes each listed name ends in ".java";
            // "Foo.java" becomes "Foo", then "Foo.class" is looked up.
            String javaShort = javaFullName.substring(0, javaFullName.length() - ".java".length());

            String classFullName = javaShort + ".class";

            if (classList.contains(classFullName)) {
                validatorList.add(javaFullName);
            } else {
                nonCompiledList.add(javaFullName);
            }
        }

        boolean hasCompiledDefault = (new File(Validator.getDefaultValidatorFileName(xmlType, false))).exists();
        // The non-compiled default is checked only when no compiled default exists, so the
        // "@default@" entry appears in at most one group.
        boolean hasNonCompiledDefault = ! hasCompiledDefault && (new File(Validator.getDefaultValidatorFileName(xmlType, true))).exists();

        String latestValidator = getLatestFile(validatorDir, ".java");

        String k = "";

        result.append(indent0+"<select name=\"cValidatorName\">\n");

        // The optgroup tags are appended without indent or newline, unlike the options around
        // them.
        result.append("<optgroup label=\"compiled validators\">");
        String indent = indent(indent0);
        if (hasCompiledDefault) {
            k = "";
            if ("@default@".equals(latestValidator)) {
                k = " selected";
            }
            result.append(indent+"<option value=\"@default@\""+k+">system's built in default\n");
        }
        for (int i = 0; i < validatorList.size(); i++) {
            String validator = (String) validatorList.get(i);
            k = "";
            if (validator.equals(latestValidator)) {
                k = " selected";
            }
            result.append(indent+"<option value=\""+validator+"\""+k+">"+validator+"\n");
        }

        result.append("</optgroup>");
 
        result.append("<optgroup label=\"non-compiled validators\">");
        String indent2 = indent(unIndent(indent));
        if (hasNonCompiledDefault) {
            k = "";
            if ("@default@".equals(latestValidator)) {
                k = " selected";
            }
            result.append(indent2+"<option value=\"@default@\""+k+">system's built in default\n");
        }
        for (int i = 0; i < nonCompiledList.size(); i++) {
            String nonCompiled = (String) nonCompiledList.get(i);
            k = "";
            if (nonCompiled.equals(latestValidator)) {
                k = " selected";
            }
            result.append(indent2+"<option value=\""+nonCompiled+"\""+k+">"+nonCompiled+"\n");
        }

        result.append("</optgroup>");

        String indent_0 = unIndent(unIndent(indent2));
        result.append(indent_0+"</select>\n");

        return result.toString();
    }

    public static String getValidatorSelectorComboBox(IMSession imSession, String xmlType, String indent0, boolean systemOrPerson) {
        StringBuffer result = new StringBuffer();

        String validatorDir = Validator.getValidatorDir(xmlType);

        List classList = listFileNames(validatorDir, ".class");

        List validatorList = new ArrayList();

        for (int i = 0; i < classList.size(); i++) {
            String classFullName = (String) classList.get(i);

            // "Check.class" becomes "Check", matching the form in which the stored validator name
            // is compared below.
            String validator = classFullName.substring(0, classFullName.length() - ".class".length());

            validatorList.add(validator);
        }

        String theNameFile = Validator.getUserValidatorName(xmlType, systemOrPerson ? imSession.regID : "@system");
        if (theNameFile == null || theNameFile.length() == 0) {
            theNameFile = "@default@";
        }

        result.append(indent0+"<select name=\"cValidatorName\">\n");

        String indent = indent(indent0);
        String k = "";
        if ("@default@".equals(theNameFile)) {
            k = " selected";
        }
        result.append(indent+"<option value=\"@default@\""+k+">"+(systemOrPerson ? "system default" : "built in default")+"\n");
        for (int i = 0; i < validatorList.size(); i++) {
            String validator = (String) validatorList.get(i);
            k = "";
            if (validator.equals(theNameFile)) {
                k = " selected";
            }
            result.append(indent+"<option value=\""+validator+"\""+k+">"+validator+"\n");
        }

        String indent_0 = unIndent(indent);
        result.append(indent_0+"</select>\n");

        return result.toString();
    }

    /**
     * Delegates to LayoutPart so these fragments share indentation with the layout output.
     */
    public static String indent(String str) {
        return LayoutPart.indent(str);
    }

    public static String unIndent(String str) {
        return LayoutPart.unIndent(str);
    }
}
