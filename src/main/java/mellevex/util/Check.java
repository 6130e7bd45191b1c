package mellevex.util;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.File;
import java.util.Properties;

/**
 * A Check
 * verifies that requested studies exist and may be opened by the user.
 */
public class Check {

  public int DoCheck(String choice, IMSession imSession, WorklistResult wkr, Properties proper) {
    return DoCheck(choice, imSession, wkr, proper, false, false);
  }

  /**
   * DoCheck
   * if a study is not correct, DoCheck sets the Error property with the correct Error message.
   * @param choice Name of the study which will be checked
   * @param imSession IMSession
   * @param wkr WorklistResult
   * @param proper Properties object for the error messages
   * @return <UL>
   * <LI>0: ok</LI>
   * <LI>-1: nothing choose</LI>
   * <LI>-2: no study</LI>
   * <LI>-3: no right to open</LI>
   * <LI>-4: no study to open exists</LI>
   * <LI>-5: not all requested studies are allowed to read</LI></UL>
   */
  public int DoCheck(String choice, IMSession imSession, WorklistResult wkr, Properties proper, boolean oti, boolean otr) {
    String choices[]  = new String[1];
    if (choices!=null) {
      choices[0] = choice;
    }
    return DoCheck (choices, imSession, wkr, proper, oti, otr);
  }

  /**
   * DoCheck
   * if a study is not correct, DoCheck sets the Error property with the correct Error message.
   * @param choices Name array of the studies which will be checked
   * @param imSession IMSession
   * @param wkr WorklistResult
   * @param proper Properties object for the error messages
   * @return <UL>
   * <LI>0: ok</LI>
   * <LI>-1: nothing choose</LI>
   * <LI>-2: no study</LI>
   * <LI>-3: no right to open</LI>
   * <LI>-4: no study to open exists</LI>
   * <LI>-5: not all requested studies are allowed to read</LI></UL>
   */
  public int DoCheck(String choices[], IMSession imSession, WorklistResult wkr, Properties proper) {
    return DoCheck(choices, imSession, wkr, proper, false, false);
  }
  public int DoCheck(String choices[], IMSession imSession, WorklistResult wkr, Properties proper, boolean oti, boolean otr) {

    proper.setProperty("Error","");
    if (choices==null || choices.length==0) {
      proper.setProperty("Error","No study was requested.");
      return -1;
    }

    boolean allChoicesFilled = true;
    for (int i=0; i<choices.length; i++) {
      allChoicesFilled = allChoicesFilled && choices[i] != null && !"".equals(choices[i]);
    }
    if (!allChoicesFilled) {
      proper.setProperty("Error","No study was requested.");
      return -2;
    }

    boolean hasOpenRight = imSession.regRights!=null && imSession.regRights.indexOf("O")!=-1;
    boolean hasTransferRight = imSession.regRights!=null && imSession.regRights.indexOf("T")!=-1;
    boolean hasRetrieveRight = imSession.regRights!=null && imSession.regRights.indexOf("R")!=-1;

    if (!hasOpenRight &&
        !(oti && hasTransferRight) &&
        !(otr && hasRetrieveRight)) {
      proper.setProperty("Error","The user has no right to open studies.");
      return -3;
    }

    for (int i=0; i<choices.length; i++) {
      String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, choices[i]);
      if (location==null||
          !(new File(location)).exists()) {
        proper.setProperty("Error","A nonexisting study ("+choices[i]+") has been requested.");
        return -4;
      }
    }

    for (int i=0; i<choices.length; i++) {
      if (!wkr.isInAccessList(choices[i])) {
        proper.setProperty("Error","A study ("+choices[i]+") has been requested to wich the user has no right to read.");
        return -5;
      }
    }

    return 0;
  }


}
