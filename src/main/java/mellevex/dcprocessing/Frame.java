/*
 * Builds one derived image file for one frame of a stored image object on demand, running external
 * tools to do the pixel work. A constructor turns either a request path or its separate parts into
 * the study, object, frame, size, qualifier and extension fields, and from them into the target
 * file name. checkAndCreateImage then takes a lock and reads the frame's line of the object's
 * .desc file. It makes sure a base raw file exists, by running the herelo tool or by resampling,
 * and finally renders or compresses into the target. The desc fields are filled once by
 * checkAndReadDesc and read by the rendering methods, so these need that call to have happened
 * first.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Frame {

  /**
   * Request fields. They are parsed from the request path or set from constructor arguments, and
   * are empty strings or zero when the path gives no value.
   */
  String imageStudy;
  String imageFileName;
  String imageObject;
  String imageFrame;
  String imageNameFrame;
  String imageSize;
  int nImageSizeX;
  int nImageSizeY;
  String imageQualifier;
  String imageExtension;

  /**
   * Twelve values from this frame's line of the .desc file. They stay null until checkAndReadDesc
   * fills them, and descNum being non-null marks them as loaded.
   */
  String descNum;
  String descClm;
  String descRow;
  String descInterl0;
  String descDepth;
  String descActual;
  String descIntercept;
  String descSlope;
  String descWindow;
  String descLevel;
  String descPixSpacX;
  String descPixSpacY;

  /**
   * Processed and cache folders of the study, set by each constructor. Thumbnail raws, .desc and
   * .ima files live in the processed folder, and full frame raws live in the cache folder.
   */
  String procStudyDir = "";
  String cacheStudyDir = "";

  /**
   * Counter value taken at construction. It names this instance's extract directory and temporary
   * resample file.
   */
  String pid;
  Syslog logger;
  /**
   * When true, every existence test in checkAndCreateImage is bypassed and all intermediate files
   * are rebuilt.
   */
  boolean reprocess = false;

  public void init(String sPathInfo, boolean bReprocess) throws Exception {
    reprocess = bReprocess;
    if (sPathInfo == null) {
      sPathInfo = "";
    }
    imageStudy = "";
    imageFileName = "";
    imageObject = "";
    imageFrame = "";
    imageNameFrame = "";
    imageSize = "";
    nImageSizeX = 0;
    nImageSizeY = 0;
    imageQualifier = "";
    imageExtension = "";

    descNum = null;
    descClm = null;
    descRow = null;
    descInterl0 = null;
    descDepth = null;
    descActual = null;
    descIntercept = null;
    descSlope = null;
    descWindow = null;
    descLevel = null;
    descPixSpacX = null;
    descPixSpacY = null;
    pid = String.valueOf(Helper.getCounter());

    // The logger must exist before parsePathInfo runs, because its error path logs the bad
    // request.
    logger = new Syslog("frame", 0, IMEnv.getEnv("LOG_FACILITY"));
    parsePathInfo(sPathInfo);
    procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, imageStudy, false);
    cacheStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, imageStudy, false);

    // Only an exact "t" qualifier writes into the processed folder. "r2", "w" or an empty
    // qualifier write into the cache folder.
    if (imageQualifier.equals("t")) {
      imageFileName = procStudyDir + "/" + imageFileName;
    }
    else {
      imageFileName = cacheStudyDir + "/" + imageFileName;
    }
  }

  public Frame(String imageStudy, String imageObject, int frame,
               String imageExtension, String imageQualifier, int reportIndex) throws Exception {
    reprocess = false;
    checkName(imageStudy);
    checkName(imageObject);
    this.imageStudy = imageStudy;
    this.imageObject = imageObject;
    imageFrame = frame + "";
    imageNameFrame = this.imageObject + "_" + this.imageFrame;

    this.imageSize = "";
    this.nImageSizeX = 0;
    this.nImageSizeY = 0;
    // Only a bare "r" gets the report index appended, so "r" with index 2 becomes "r2". Any other
    // qualifier is kept as given.
    this.imageQualifier = "r".equals(imageQualifier) ? "r" + reportIndex : imageQualifier;

    this.imageExtension = imageExtension;
    descNum = null;
    descClm = null;
    descRow = null;
    descInterl0 = null;
    descDepth = null;
    descActual = null;
    descIntercept = null;
    descSlope = null;
    descWindow = null;
    descLevel = null;
    descPixSpacX = null;
    descPixSpacY = null;
    pid = String.valueOf(Helper.getCounter());

    logger = new Syslog("frame", 0, IMEnv.getEnv("LOG_FACILITY"));
    this.procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, this.imageStudy, false);
    this.cacheStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, this.imageStudy, false);
    // For study s, object o, frame 2, qualifier "r", index 1 and "jpg", this gives
    // cacheDir/o_2.r1.jpg. With an empty qualifier it gives cacheDir/o_2.jpg.
    imageFileName = this.cacheStudyDir + "/" + imageNameFrame + ".";
    if (!"".equals(this.imageQualifier)) {
      imageFileName += this.imageQualifier + ".";
    }
    imageFileName += this.imageExtension;
  }

  public Frame(String sPathInfo) throws Exception {
    init(sPathInfo, false);
  }

  public Frame(String sPathInfo, boolean bForceRun) throws Exception {
    init(sPathInfo, bForceRun);
  }

  public String getImageFileName() {
    return imageFileName;
  }

  /**
   * Splits "study/object_frame.[size][qualifier.]ext". For example, "s1/obj_3.256x256t.jpg" gives
   * study s1, object obj, frame 3, size 256x256 (256 by 256), qualifier t and extension jpg. Every
   * failure, including the checkName exceptions and a missing "/", "_" or ".", ends in the same
   * generic exception.
   */
  void parsePathInfo(String sPath) throws Exception {
    try {
      String sPathInfo = sPath;

      int ii = sPathInfo.indexOf("/");
      imageStudy = sPathInfo.substring(0, ii);
      sPathInfo = sPathInfo.substring(ii + 1);

      // At this point imageFileName is only the part after the study. init later prefixes it with
      // a folder.
      imageFileName = sPathInfo;
      sPathInfo = imageFileName;
      ii = sPathInfo.indexOf("_");
      imageObject = sPathInfo.substring(0, ii);
      sPathInfo = sPathInfo.substring(ii + 1);
      ii = sPathInfo.indexOf(".");
      imageFrame = sPathInfo.substring(0, ii);
      sPathInfo = sPathInfo.substring(ii + 1);
      imageNameFrame = imageObject + "_" + imageFrame;
      checkName(imageStudy);
      checkName(imageFileName);
      checkName(imageObject);

      // With no second dot, as in "obj_3.jpg", the rest is the extension, and qualifier and size
      // keep the empty values set by init.
      int xx = sPathInfo.indexOf(".");
      if (xx == -1) {
        imageExtension = sPathInfo;
      }
      else {
        imageExtension = sPathInfo.substring(xx + 1);
        sPathInfo = sPathInfo.substring(0, xx);
        xx = -1;
        // A trailing w, t or r is a one-letter qualifier. Otherwise everything from the first "r"
        // on is taken, so "r2" gives qualifier r2 with an empty size, and "512x512r1" gives r1
        // with size 512x512.
        if (sPathInfo.endsWith("w") || sPathInfo.endsWith("t") || sPathInfo.endsWith("r")) {
          imageQualifier = sPathInfo.substring(sPathInfo.length() - 1);
          sPathInfo = sPathInfo.substring(0, sPathInfo.length() - 1);
        }
        else {
          if (-1 != (xx = sPathInfo.indexOf("r"))) {
            imageQualifier = sPathInfo.substring(xx);
            sPathInfo = sPathInfo.substring(0, xx);
          }
        }
        imageSize = sPathInfo;
        xx = imageSize.indexOf("x");
        // A size without "x" is kept as text, but both numbers stay zero.
        if (xx != -1) {
          nImageSizeX = Integer.parseInt(imageSize.substring(0, xx));
          nImageSizeY = Integer.parseInt(imageSize.substring(xx + 1));
        }
      }
    }
    catch (Throwable t) {
      logger.syslog(3, "Bad Frame Request [" + sPath + "]");
      throw new Exception("Bad Frame Request");
    }
  }

  /**
   * Runs the herelo tool to unpack the object into a per-instance temporary directory. It then
   * sorts the results into the study's processed and cache folders and wraps any failure with the
   * "herelo:" prefix.
   */
  void herelo() throws Exception {
    try {
      String sExtractDir = IMEnv.getEnv("TMP") + "/extract." + pid;
      File dir = new File(sExtractDir);
      dir.mkdir();

      String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, imageStudy);
      // If the object is not in the study's data folder, it is moved there from IMAGE_DATA,
      // creating the study folder when it has no location yet. Failures here are ignored, and the
      // tool's exit code decides instead.
      try {
        File file = new File(studyDir + "/" + imageObject);
        if (!file.exists()) {
          File dcroot = new File(IMEnv.getEnv("IMAGE_DATA") + "/" + imageObject);
          if (dcroot.exists()) {
            if (studyDir == null) {
              studyDir = RepositoryHandler.createDirectory(RepositoryHandler.DATA, imageStudy, false);
              file = new File(studyDir + "/" + imageObject);
            }
            Helper.renameTo(dcroot, file);
          }
        }
      }
      catch (Throwable t) {}

      String cmd = IMEnv.getEnv("DCVIEWER_HOME") + "/herelo";
      String[] command = new String[] {
          cmd, studyDir + "/" + imageObject, sExtractDir + "/" + imageObject
      };

      RunCommandResult ret = Helper.runCommandEx(command, null);
      if (ret.getExitCode() != 0) {
        throw new Exception(ret.getError().trim());
      }
      File[] allfiles = dir.listFiles();

      procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, imageStudy, false);
      cacheStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, imageStudy, false);

      // Thumbnail raws (ending "t.raw") and .desc files go to the processed folder, and other .raw
      // files to the cache. Any other file goes to the processed folder only if no file of that
      // name exists there yet; otherwise it is deleted.
      for (int i = 0; i < allfiles.length; i++) {
        String sf = allfiles[i].getName();
        String destDir = null;
        if (sf.endsWith("t.raw") || sf.endsWith(".desc")) {
          destDir = procStudyDir;
        }
        else {
          if (sf.endsWith(".raw")) {
            destDir = cacheStudyDir;
          }
          else {
            File f = new File(procStudyDir + "/" + sf);
            if (!f.exists()) {
              destDir = procStudyDir;
            }
          }
        }
        if (destDir == null) {
          allfiles[i].delete();
        }
        else {
          Helper.renameTo(allfiles[i], new File(destDir + "/" + sf));
        }
      }
      // Removing the directory only works once it is empty, which the loop arranges by moving or
      // deleting each entry.
      dir.delete();
    }
    catch (Throwable t) {
      logger.syslog(3, "Error in Herelo " + t.getMessage() + " [" + imageObject + "]");
      throw new Exception("herelo: " + t.getMessage());
    }
  }

  /**
   * Loads the desc fields for this frame and returns true only when herelo had to run to produce
   * the .desc file. Once loaded, later calls return false at once.
   */
  boolean checkAndReadDesc() throws Exception {
    boolean hereloRan = false;
    if (descNum != null) {
      return hereloRan;
    }

    String imaDescName = procStudyDir + "/" + imageObject + ".desc";
    File f = new File(imaDescName);
    // The .desc file is looked up in the processed folder, then moved there from the cache, and
    // only as a last resort produced by herelo.
    if (!f.exists()) {
      f = new File(cacheStudyDir + "/" + imageObject + ".desc");
      if (f.exists()) {
        Helper.renameTo(f, new File(imaDescName));
      }
      else {
        herelo();
        hereloRan = true;
      }
    }

    try {
      String txt = Helper.readTextFile(imaDescName);
      ValTokenizer tstr = new ValTokenizer(txt, '\n');
      int count = 1;
      // Lines are numbered from 1 by frame. For frame 3 the loop skips two lines, and nextToken
      // then yields the third.
      while (tstr.hasMoreTokens() && count < Integer.parseInt(imageFrame)) {
        tstr.nextToken();
        count++;
      }
      String line = tstr.nextToken();
      tstr = new ValTokenizer(line, ' ');
      descNum = tstr.nextValidToken();
      descClm = tstr.nextValidToken();
      descRow = tstr.nextValidToken();
      descInterl0 = tstr.nextValidToken();
      descDepth = tstr.nextValidToken();
      descActual = tstr.nextValidToken();
      descIntercept = tstr.nextValidToken();
      descSlope = tstr.nextValidToken();
      descWindow = tstr.nextValidToken();
      descLevel = tstr.nextValidToken();
      descPixSpacX = tstr.nextValidToken();
      descPixSpacY = tstr.nextValidToken();
    }
    catch (Throwable t) {
      logger.syslog(3, "Parse Error in .desc File " + t.getMessage() + " [" + imaDescName + "]");
      throw new Exception("checkAndReadDesc: " + t.getMessage());
    }
    return hereloRan;
  }

  /**
   * Reports whether the named .ima file is in the processed folder, first moving it there from the
   * study's STUDY_DATA folder if only that copy exists.
   */
  boolean checkIma(String imaName) throws IOException {
    String fullImaName = procStudyDir + "/" + imaName;
    File fImaName = new File(fullImaName);
    if (!fImaName.exists()) {
      File fImaFile = new File(IMEnv.getEnv("STUDY_DATA") + "/" + imageStudy + "/" + imaName);
      if (fImaFile.exists()) {
        Helper.renameTo(fImaFile, fImaName);
      }
    }

    if (!fImaName.exists()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Scales the cached full frame raw to the given geometry with the process tool and returns the
   * size it reports. Space-separated output such as "128 96" becomes "128x96".
   */
  String resample(String finalImageName, String tX, String tY) throws Exception {
    String ret = null;
    try {
      // Needed so that descClm, descRow and the interleave and depth used by srcColorCode are
      // loaded.
      checkAndReadDesc();

      String frameFile = cacheStudyDir + "/" + imageNameFrame + ".raw";

      String command = "";
      command += IMEnv.getEnv("DCVIEWER_HOME") + "/process";
      command += " -in " + shellQuote(frameFile);
      command += " -out " + shellQuote(finalImageName);
      command += " -size " + descClm.trim() + "x" + descRow.trim();
      command += " -geom " + tX.trim() + "x" + tY.trim();
      command += " -incolor " + srcColorCode();

      // The command runs through /bin/sh -c as one string, so file paths are passed through
      // shellQuote.
      String[] cmd = {
          "/bin/sh", "-c", command
      };
      RunCommandResult runcmd = Helper.runCommandEx(cmd, null);

      if (runcmd.getExitCode() != 0) {
        throw new Exception(runcmd.getError().trim());
      }
      ret = runcmd.getOutput().replace(' ', 'x');
    }
    catch (Throwable t) {
      logger.syslog(3, "Resample Error: " + t.getMessage() + " [" + imageObject + "]");
      throw new Exception("resample: " + t.getMessage());
    }
    return ret;
  }

  /**
   * Compresses a raw file with the gwav tool. resampleSize must contain "x", and descDepth must be
   * 8, 16 or 24, mapped to 1, 2 or 3; any other depth throws.
   */
  void waveletCompress(String resampleFilename, String finalImageName, String resampleSize) throws Exception {
    try {
      int pos = resampleSize.indexOf('x');
      String resampleX = resampleSize.substring(0, pos);
      String resampleY = resampleSize.substring(pos + 1);
      int bitDepth;
      String bytesPerSample = descActual;
      if ("8".equals(descDepth)) {
        bitDepth = 1;
      }
      else if ("16".equals(descDepth)) {
        bitDepth = 2;
      }
      else if ("24".equals(descDepth)) {
        bitDepth = 3;
      }
      else {
        throw new Exception("Invalid bitDepth in desc file.");
      }
      // By-pixel interleaved data is always handed over as three samples with a value of 8,
      // whatever the desc depth says.
      if ( "bypixel".equals(descInterl0) ) {
        bitDepth = 3;
        bytesPerSample = "8";
      }

      String[] command = new String[8];
      command[0] = IMEnv.getEnv("GWAV_HOME") + "/gwav";
      command[1] = "c";
      command[2] = resampleFilename;
      command[3] = bitDepth + "";
      command[4] = bytesPerSample;
      command[5] = resampleX; 
      command[6] = resampleY; 
      command[7] = finalImageName;

      RunCommandResult ret = Helper.runCommandEx(command, null);
      if (ret.getExitCode() != 0) {
        throw new Exception(ret.getError().trim());
      }

      // For an exact "t" qualifier, the compressed file is cut to a byte budget of raw size
      // divided by GWAV_THUMBNAIL_BITRATE. A 49152-byte raw with bitrate 16 gives 3072 bytes, so
      // the first 8192-byte read writes only 3072 bytes and stops.
      if (imageQualifier.equals("t")) {

        String sTempThumb = IMEnv.getEnv("TMP") + "/" + imageNameFrame + "." + System.currentTimeMillis() + "."
            + Helper.getCounter();

        int originalFileSize = (int) Math.floor((new File(resampleFilename)).length() /
            Long.parseLong(IMEnv.getEnv("GWAV_THUMBNAIL_BITRATE")));

        File thumbFile = new File(sTempThumb);
        File temp = new File(finalImageName);
        FileOutputStream thumbWriter = new FileOutputStream(thumbFile);
        FileInputStream thumbReader = new FileInputStream(temp);
        int read;
        byte[] buf = new byte[8192];
        while (-1 != (read = thumbReader.read(buf))) {
          int write = read < originalFileSize ? read : originalFileSize;
          thumbWriter.write(buf, 0, write);
          originalFileSize -= read;
          if (originalFileSize <= 0) { //truncate the thumbnail to the byte budget given by the bitrate.
            break;
          }
        }
        thumbWriter.flush();
        thumbWriter.close();
        thumbReader.close();
        // The truncated copy is written to a temporary file first and then replaces the compressed
        // output.
        Helper.renameTo(thumbFile, temp);
      }
    }
    catch (Throwable t) {
      logger.syslog(3, "wavelet Compress Error: " + t.getMessage() + " [" + resampleFilename + " -> " + finalImageName + "]");
      throw new Exception("waveletCompress: " + t.getMessage());
    }
  }

  /**
   * Compresses with dspiht and then post-processes the result with sphopt; a failure of either
   * tool throws with that tool's name.
   */
  void sphCompress(String resampleFilename, String finalImageName, String resampleSize) throws Exception {
    try {
      int nComp = 3;
      if ( descInterl0.equals("mono") ) {
        nComp = 1;
      }
      // Actual bit depths below 8 are raised to 8, or to 9 when the stored depth is 16.
      int nDepth = Integer.parseInt(descActual);
      if ( nDepth < 8 ) {
        nDepth = 8;
        if ( descDepth.equals("16") ) {
          nDepth = 9;
        }
      }
      // Bits per pixel is components times depth divided by the quality setting. Colour data with
      // depth 8 and a quality of 4 gives 3 * 8 / 4 = 6.0.
      double nBpp = (double)nComp * (double)nDepth;
      if ( imageQualifier.equals("t") ) {
        nBpp = nBpp / Double.parseDouble(IMEnv.getEnv("SPIHT_THUMBNAIL_QUALITY"));
      }
      else {
        nBpp = nBpp / Double.parseDouble(IMEnv.getEnv("SPIHT_QUALITY"));
      }

      int pos = resampleSize.indexOf('x');
      String resampleX = resampleSize.substring(0, pos);
      String resampleY = resampleSize.substring(pos + 1);

      String[] command = new String[9];
      command[0] = IMEnv.getEnv("SPIHT_HOME") + "/dspiht";
      command[1] = resampleFilename;
      command[2] = finalImageName;
      command[3] = nBpp + "";
      command[4] = resampleX;
      command[5] = resampleY;
      command[6] = nComp + "";
      command[7] = nDepth + "";
      command[8] = "0";

      RunCommandResult ret = Helper.runCommandEx(command, null);
      if (ret.getExitCode() != 0) {
        throw new Exception ( "dspiht: " + ret.getError().trim());
      }

      String[] opt = new String[2];
      opt[0] = IMEnv.getEnv("DCVIEWER_HOME") + "/sphopt";
      opt[1] = finalImageName;
      RunCommandResult retop = Helper.runCommandEx(opt, null);
      if (retop.getExitCode() != 0) {
        throw new Exception ( "sphopt: " + retop.getError().trim());
      }
    }
    catch (Throwable t) {
      logger.syslog(3, "sph Compress Error: " + t.getMessage() + " [" + resampleFilename + " -> " + finalImageName + "]");
      throw new Exception("sphCompress: " + t.getMessage());
    }
  }

  /**
   * Gives the input colour code for the process tool. Any non-mono interleave is "C08", and mono
   * is "M08" for a stored depth of 8 or "M16" otherwise.
   */
  String srcColorCode() {
    if ( ! descInterl0.equals("mono") ) {
      return "C08";
    }
    else {
      if (descDepth.trim().equals("8")) {
        return "M08";
      }
      else {
        return "M16";
      }
    }
  }

  /**
   * Converts a raw file to JPEG with the process tool, using the thumbnail quality setting when
   * the qualifier starts with "t".
   */
  void jpgCompress(String resampleFilename, String finalImageName, String resampleSize) {
    String command = "";
    command += IMEnv.getEnv("DCVIEWER_HOME") + "/process";
    command += " -in " + shellQuote(resampleFilename);
    command += " -size " + resampleSize.replace(' ', 'x');
    command += " -incolor " + srcColorCode();
    command += " -out "+ shellQuote(finalImageName);

    if (imageQualifier.startsWith("t")) {
      command += " -jpgquality " + IMEnv.getEnv("JPG_THUMBNAIL_QUALITY");
    }
    else {
      command += " -jpgquality " + IMEnv.getEnv("IM_QUALITY");
    }

    // For 16-bit mono input, the window spans the full actual range and the level sits at its
    // middle. An actual depth of 12 gives window 4096 and level 2048.
    if (srcColorCode().equals("M16")) {
      int maxBytePerPixel = 1 << Integer.parseInt(descActual);
      command += " -window " + String.valueOf(maxBytePerPixel);
      command += " -level " + String.valueOf((int) (maxBytePerPixel / 2));
      command += " -slope " + "1.0";
      command += " -intercept " + "0";
    }

    String[] cmd = {
        "/bin/sh", "-c", command
    };
    Helper.runCommandEx(cmd, null);
  }

  /**
   * Renders a report frame from its .ima file. It returns false when the qualifier does not start
   * with "r", when no .ima file is found, or when the tool exits non-zero, so the caller can fall
   * back to plain rendering.
   */
  protected boolean makeReportImage(String resampleFilename, String resampleSize, String finalImageName) throws Exception {
    boolean ret = false;
    try {
      if (imageQualifier.startsWith("r")) {
        checkAndReadDesc();

        // The report index follows the "r". A bare "r" fails to parse and keeps index 0, so for it
        // "frame.ima0" is tried before "frame.ima".
        int cIndex = 0;
        try {
          cIndex = Integer.parseInt(imageQualifier.substring(1));
        }
        catch (Throwable t) {}
        String imaName = imageNameFrame + ".ima" + cIndex;
        String fullImaName = procStudyDir + "/" + imaName;
        boolean foundIma = this.checkIma(imaName);
        if (!foundIma) {
          imaName = imageNameFrame + ".ima";
          fullImaName = procStudyDir + "/" + imaName;
          foundIma = this.checkIma(imaName);
        }

        if (foundIma) {
          String command = "";
          command += IMEnv.getEnv("DCVIEWER_HOME") + "/process";
          command += " -ima " + shellQuote(fullImaName);
          command += " -size " + resampleSize.replace(' ', 'x');
          command += " -incolor " + srcColorCode();
          command += " -intercept " + descIntercept;
          command += " -slope " + descSlope;
          command += " -in " + shellQuote(resampleFilename);
          command += " -out " + shellQuote(finalImageName);

          if (!imageSize.equals("")) {
            command += " -geom " + shellQuote(imageSize);
          }

          if (imageQualifier.startsWith("t")) {
            command += " -jpgquality " + IMEnv.getEnv("JPG_THUMBNAIL_QUALITY");
          }
          else {
            command += " -jpgquality " + IMEnv.getEnv("IM_QUALITY");
          }

          String[] cmd = {
              "/bin/sh", "-c", command
          };
          RunCommandResult runcmd = Helper.runCommandEx(cmd, null);
          if (runcmd.getExitCode() == 0) {
            ret = true;
          }
        }
      }
    }
    catch (Throwable e) {
      throw new Exception("makeReportImage :" + e.getMessage());
    }

    return ret;
  }

  /**
   * Creates the target file when reprocessing is forced or the file is absent or empty, and does
   * nothing otherwise. Every failure is rethrown with the "checkAndCreateImage :" prefix, and the
   * per-target lock is removed in all cases.
   */
  public void checkAndCreateImage() throws Exception {

    File f = new File(imageFileName);
    if (reprocess || (!f.exists()) || (f.length() == 0)) {
      logger.syslog(7, "checkAndCreate " + imageFileName);
      try {
        // The lock name is built from the whole target path with slashes replaced. A failure to
        // create this lock is only logged, and the work goes on.
        String lockName = IMEnv.getEnv("LOCK_VAR") + "/_Frame_." + Helper.replace(imageFileName,"/","_") + ".lock";
        Helper.createLockFile(lockName);
      } catch(Throwable t1) {
          logger.syslog(7, "checkAndCreate x " + t1);
      }
      try {
        logger.syslog(7, "checkAndCreate2 " + imageFileName);
        // The same test is repeated after the lock step, so no work is done if the file has
        // appeared meanwhile.
        if (reprocess || (!f.exists()) || (f.length() == 0)) {

          checkAndReadDesc();
          // A thumbnail is exactly size 128x128 with a "t" qualifier. A full-size image has no
          // size and either no qualifier or a "t" one, and only these two cases are compressed
          // straight from the base file.
          boolean fThumbnail = imageSize.equals("128x128") && imageQualifier.startsWith("t");
          boolean fFullSize = imageSize.equals("") &&
                              (imageQualifier.equals("") || imageQualifier.startsWith("t"));

          String frameFile = cacheStudyDir + "/" + imageNameFrame + ".raw";
          String imageFile = procStudyDir + "/" + imageNameFrame + ".128x128t.raw";

          String baseImageFile = frameFile;
          String resampleSize = descClm.trim() + "x" + descRow.trim();
          // Thumbnails, and non-report requests with a size whose two numbers are at most 128,
          // start from the 128x128 thumbnail raw in the processed folder instead of the full frame
          // raw.
          if (fThumbnail || (imageSize.length() > 0 && nImageSizeX <= 128 && nImageSizeY <= 128 && !imageQualifier.startsWith("r"))) {
            baseImageFile = imageFile;
            int nWidth = Integer.parseInt(descClm);
            int nHeight = Integer.parseInt(descRow);
            int nX = 128;
            int nY = 128;
            if (nWidth == 0 || nHeight == 0) {
              logger.syslog(3,
                            "Invalid Image size in desc (" + nWidth + "," + nHeight + ") when creating " + imageFileName);
              throw new Exception("Invalid Image size in desc (" + nWidth + "," + nHeight + ")");
            }
            else {
              // Fits the frame into 128 by 128 while keeping its aspect ratio. For a 512x384
              // frame, 512*128 >= 128*384, so nY = 128*384/512 = 96, giving 128x96.
              if ((nWidth * nY) >= (nX * nHeight)) {
                nY = nX * nHeight / nWidth;
              }
              else {
                nX = nY * nWidth / nHeight;
              }
              if (nX == 0) {
                nX = 1;
              }
              if (nY == 0) {
                nY = 1;
              }
              // Both sides are doubled until each reaches at least 32. A 100x1000 frame first
              // gives 12x128, then 24x256, then 48x512.
              while (nX < 32 || nY < 32) {
                nX = nX * 2;
                nY = nY * 2;
              }
              resampleSize = nX + "x" + nY;
            }
          }

          File file = new File(baseImageFile);
          if (reprocess || (!file.exists()) || (file.length() == 0)) {
            // This lock covers the whole object, so builds of base files for one study and object
            // do not run at once.
            String base = IMEnv.getEnv("LOCK_VAR") + "/_Frame_." + imageStudy + "." + imageObject + ".lock";
            Helper.createLockFile(base);
            try {
              logger.syslog(7, "checkAndCreate base " + baseImageFile);
              if (reprocess || (!file.exists()) || (file.length() == 0)) {

                // The thumbnail raw is resampled from an existing cached frame raw when one is
                // present and reprocessing is off. Otherwise herelo is run to produce the raws
                // again.
                if (baseImageFile.equals(imageFile)) {
                  f = new File(frameFile);
                  if (!reprocess && f.exists() && f.length() != 0) {
                    resampleSize = resample(imageFile, "128", "128");
                  }
                  else {
                    herelo();
                  }
                }
                else {
                  herelo();
                }
              }
            }
            finally {
              Helper.removeLockFile(base);
            }
          }

          //Create main part
          if (fFullSize || fThumbnail) {
            // For these two cases only sph, jpg and cw1 are handled. With any other extension
            // nothing is written here.
            if (imageExtension.equals("sph")) {
              sphCompress(baseImageFile, imageFileName, resampleSize);
            }
            else if (imageExtension.equals("jpg")) {
              jpgCompress(baseImageFile, imageFileName, resampleSize);
            }
            else if (imageExtension.equals("cw1")) {
              waveletCompress(baseImageFile, imageFileName, resampleSize);
            }
          }
          else {

            boolean fOriginal = false;
            if (imageQualifier.startsWith("r")) {
              // A report image that cannot be made falls back to the plain rendering below.
              fOriginal = !makeReportImage(baseImageFile, resampleSize, imageFileName);
            }

            if (!imageQualifier.startsWith("r") || fOriginal) {
              String command = "";
              command += IMEnv.getEnv("DCVIEWER_HOME") + "/process";
              command += " -in " + shellQuote(baseImageFile);
              command += " -size " + resampleSize;
              command += " -incolor " + srcColorCode();

              if (imageSize.length() > 0) {
                command += " -geom " + shellQuote(imageSize);
              }

              if (imageQualifier.startsWith("t")) {
                command += " -jpgquality " + IMEnv.getEnv("JPG_THUMBNAIL_QUALITY");
              }
              else {
                command += " -jpgquality " + IMEnv.getEnv("IM_QUALITY");
              }

              String sTempFile = null;
              // sph and cw1 need raw input, so the process tool writes to a temporary raw file
              // that is compressed afterwards and then deleted.
              if (imageExtension.equals("sph") || imageExtension.equals("cw1")) {
                sTempFile = IMEnv.getEnv("TMP") + "/resam" + pid + ".raw";
                command += " -out " + shellQuote(sTempFile);
              }
              else {
                command += " -out " + shellQuote(imageFileName);
              }

              // Report and "w" requests use the window, level, intercept and slope from the desc
              // line. Other 16-bit mono JPEGs get the full-range window derived from the actual
              // depth.
              if (imageQualifier.startsWith("r") || imageQualifier.startsWith("w")) {
                command += " -window " + descWindow;
                command += " -level " + descLevel;
                command += " -intercept " + descIntercept;
                command += " -slope " + descSlope;
              }
              else if (imageExtension.equals("jpg") && (srcColorCode()).equals("M16")) {
                int maxBytePerPixel = 1 << Integer.parseInt(descActual);
                command += " -window " + String.valueOf(maxBytePerPixel);
                command += " -level " + String.valueOf((int) (maxBytePerPixel / 2));
                command += " -slope " + "1.0";
                command += " -intercept " + "0";
              }

              String[] cmd = {
                  "/bin/sh", "-c", command
              };
              RunCommandResult ret = Helper.runCommandEx(cmd, null);

              if (ret.getExitCode() != 0) {
                if (sTempFile != null) {
                  File fTemp = new File(sTempFile);
                  fTemp.delete();
                  fTemp = null;
                }
                throw new Exception(command + " -- " + ret.getError().trim());
              }

              // The size reported by the tool, with spaces turned into "x", is the size of the
              // temporary raw that the compressor is given.
              resampleSize = ret.getOutput().replace(' ', 'x');
              if (imageExtension.equals("sph")) {
                sphCompress(sTempFile, imageFileName, resampleSize);
              }
              else if (imageExtension.equals("cw1")) {
                waveletCompress(sTempFile, imageFileName, resampleSize);
              }

              if (sTempFile != null) {
                File fTemp = new File(sTempFile);
                fTemp.delete();
                fTemp = null;
              }
            }
          }
        }
      }
      catch (Throwable e) {
        throw new Exception("checkAndCreateImage :" + e.getMessage());
      }
      finally {
        String lockName = IMEnv.getEnv("LOCK_VAR") + "/_Frame_." + Helper.replace(imageFileName,"/","_") + ".lock";
        Helper.removeLockFile(lockName);
      }
    }
    return;
  }

  // Accepts only a single path component, so that names stay inside their repository folder.
  private static void checkName(String name) throws Exception {
    if (name != null && (name.equals(".") || name.equals("..") || name.indexOf('/') != -1
        || name.indexOf('\\') != -1 || name.indexOf('\0') != -1)) {
      throw new Exception("Bad Frame Request");
    }
  }

  // Wraps a value in single quotes so the shell passes it on as one literal argument.
  static String shellQuote(String value) {
    // Each embedded quote is closed, escaped and reopened, so a'b becomes 'a'\''b'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

}
