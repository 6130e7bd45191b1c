/*
 * Maps DcAction names and FIDs to implementing class names and creates fresh instances on demand.
 * A static initializer builds both indexes once from getActions. On a DB-only device getActions
 * returns three actions, otherwise six, and it also falls back to the six if the device check
 * throws. Lookups return null for a null key, an unknown key or a failed instantiation.
 */
package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Instantiates DcAction objects. All references to subclases should be made
 * here.
 *
 */
public class DcActionManager {

    static Properties nameIndex = new Properties();
    static Properties colIDindex = new Properties();


    static {
        // The indexes reflect the device type at class load, so later changes to it are not picked
        // up.
        DcAction[] dcac = getActions();

        for (int i = 0;i < dcac.length;i++) {
            String className = dcac[i].getClass().getName();
            // An action with the same name or FID as an earlier one replaces that earlier entry.
            nameIndex.setProperty(dcac[i].getName(), className);
            colIDindex.setProperty(dcac[i].getFID(), className);
        }
    }

    /**
     * adds instances to the array.
     */
    public static DcAction[] getActions() {
       try {
            if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
               return new DcAction[] {new DcNotify(),new DcForward(),new DcRetrieve()};
            }
       } catch (IMException ignore) {
         Helper.DEBUG("getActions()",ignore.toString());
       }
       return new DcAction[] {new DcNotify(), new DcDelete(), new DcPrintRep(), new DcForward(), new DcRetrieve(), new DcCompress()};
    }

    public static DcAction getActionForName(String name) {
        if (name == null) {
            return null;
        }
        DcAction ret;
        try {
            String cln = nameIndex.getProperty(name);
            if (cln == null) {
                return null;
            }
            Class cl = Class.forName(cln);
            // Each call builds a new instance through the no-argument constructor instead of
            // reusing the ones made for indexing.
            ret = (DcAction) (cl.newInstance());
        } catch (Throwable ex) {
            ret = null;
        }
        return ret;
    }

    public static DcAction getActionForColID(String colID) {
        if (colID == null) {
            return null;
        }
        DcAction ret;
        try {
            String cln = colIDindex.getProperty(colID);
            if (cln == null) {
                return null;
            }
            Class cl = Class.forName(cln);
            // As with names, any failure loading or instantiating the class is swallowed and
            // yields null.
            ret = (DcAction) (cl.newInstance());
        } catch (Throwable ex) {
            ret = null;
        }
        return ret;
    }
}
