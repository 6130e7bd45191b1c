/*
 * Points the base config reader at merge.cfg under the CONF environment directory and returns
 * MergeConfiguration as the configuration object.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.ConfigReader;
import mellevex.util.Configuration;

/**
 * Class reads the merge configuration file $CONF/merge.cfg.
 */
class MergeConfigReader extends ConfigReader
{

   public MergeConfigReader()
   {
      super(IMEnv.getEnv("CONF") + "/merge.cfg");
   }

   @Override
   protected Configuration createNewConfiguration()
   {
      // A fresh, empty instance is returned on each call, so no parsed state is shared between
      // readers.
      return new MergeConfiguration();
   }
}
