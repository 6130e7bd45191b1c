/*
 * Specializes ConfigReader by making its factory method return a new, not yet loaded
 * PriorRetrieveConfig.
 */
package mellevex.dcprocessing;

import mellevex.util.ConfigReader;
import mellevex.util.Configuration;

public class PriorRetrieveConfigReader extends ConfigReader {
    public PriorRetrieveConfigReader(String fname) {
        super(fname);
    }
    protected Configuration createNewConfiguration() {
        return new PriorRetrieveConfig();
    }
}
